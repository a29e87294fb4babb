/*
 * Wires a separate JPA stack for this package: a DataSource built from
 * SettingDataSourceConfiguration properties, a Hibernate entity manager factory that scans this
 * package for entities, and a transaction manager over that factory. @EnableJpaRepositories binds
 * the repositories in this package to these beans by name, so a rename here must also change that
 * annotation. @Primary makes each bean the default where other beans of the same type exist.
 */
package com.dalrabex.interaction.repository.setting;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableJpaRepositories(entityManagerFactoryRef = "settingEntityManager", transactionManagerRef = "settingTransactionManager")
public class SettingDataSourceConfig {
  @Autowired
  private SettingDataSourceConfiguration settingDataSourceConfiguration;

  @Primary
  @Bean
  PlatformTransactionManager settingTransactionManager() {
    // Inside a @Configuration class this call goes through the Spring proxy, so the existing
    // factory bean is reused rather than built again.
    return new JpaTransactionManager(settingEntityManager().getObject());
  }

  @Primary
  @Bean
  LocalContainerEntityManagerFactoryBean settingEntityManager() {
    HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
    // Lets Hibernate create or update tables from the entity mappings at startup.
    vendorAdapter.setGenerateDdl(true);
    LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
    factoryBean.setDataSource(settingDataSource());
    factoryBean.setJpaVendorAdapter(vendorAdapter);
    // Only classes in this package become entities of this factory.
    factoryBean.setPackagesToScan(SettingDataSourceConfig.class.getPackage().getName());

    return factoryBean;
  }

  @Primary
  @Bean
  public DataSource settingDataSource() {
    // Driver, URL and credentials are all read from the injected configuration.
    return DataSourceBuilder.create().driverClassName(settingDataSourceConfiguration.getDriverClassName())
                            .url(settingDataSourceConfiguration.getUrl())
                            .username(settingDataSourceConfiguration.getUsername())
                            .password(settingDataSourceConfiguration.getPassword()).build();
  }

}
