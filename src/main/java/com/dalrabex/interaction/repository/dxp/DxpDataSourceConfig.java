/*
 * Builds a dedicated JPA stack: a data source, then an entity manager factory over it, then a
 * transaction manager bound to that factory. Connection settings come from
 * DxpDataSourceConfiguration. Repositories in this package are wired to these beans by name
 * through the annotation's refs.
 */
package com.dalrabex.interaction.repository.dxp;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableJpaRepositories(entityManagerFactoryRef = "dxpEntityManager", transactionManagerRef = "dxpTransactionManager")
public class DxpDataSourceConfig {

    @Autowired
    private DxpDataSourceConfiguration dxpDataSourceConfiguration;

    @Bean
    PlatformTransactionManager dxpTransactionManager() {
        // In a @Configuration class this call goes through the container and returns the same
        // factory bean, so transactions run on the factory the repositories use.
        return new JpaTransactionManager(dxpEntityManager().getObject());
    }

    @Bean
    LocalContainerEntityManagerFactoryBean dxpEntityManager() {
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        // Lets Hibernate create or update tables from the entity classes when the factory starts.
        vendorAdapter.setGenerateDdl(true);
        LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
        factoryBean.setDataSource(dxpDataSource());
        factoryBean.setJpaVendorAdapter(vendorAdapter);
        // Only entities in this class's package are managed by this factory.
        factoryBean.setPackagesToScan(DxpDataSourceConfig.class.getPackage().getName());
        return factoryBean;
    }

    @Bean
    public DataSource dxpDataSource() {
        // Each connection property is read from the injected configuration when the bean is
        // created.
        return DataSourceBuilder.create().driverClassName(dxpDataSourceConfiguration.getDriverClassName())
                .url(dxpDataSourceConfiguration.getUrl()).username(dxpDataSourceConfiguration.getUsername())
                .password(dxpDataSourceConfiguration.getPassword()).build();
    }

}
