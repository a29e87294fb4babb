/*
 * Base for cron-driven engine tasks that carry no message context. Each run first computes the
 * next fire time from the cron trigger. It then calls the subclass execute only while
 * EngineStatusManagement reports RUNNING; otherwise the run is logged and skipped. An EngineError
 * from execute is logged and not rethrown.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.configure.EngineStatusManagement;
import com.dalrabex.engine.error.EngineError;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public abstract class ScheduledTask extends EngineTask implements ConfigurationBean {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduledTask.class);

    private String processor;

    public ScheduledTask() {
        super(null);
    }

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    private String cron;

    private int concurrency;

    private CronTrigger trigger;

    /**
     * Starts at the epoch and changes only when wrappedRun runs with a trigger set.
     */
    private Date nextExecutionTime = new Date(0);

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
        // The expression is parsed here, so an invalid cron fails at set time; wrappedRun does
        // nothing until this has been called.
        this.trigger = new CronTrigger(cron);
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public Date nextExecutionTime() {
        return nextExecutionTime;
    }

    @Override
    protected final void wrappedRun() {
        if (null == trigger) {
            LOG.error("Cron is not set yet.");
            return;
        }
        // A fresh context has no last execution, so this is the first match after now. For
        // example, with a cron of every minute at second zero and a current time of 10:15:30, it
        // yields 10:16:00.
        nextExecutionTime = trigger.nextExecutionTime(new SimpleTriggerContext());
        if (LOG.isDebugEnabled()) {
            LOG.debug("nextExecutionTime: {}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(nextExecutionTime));
        }
        if (isRunning()) {
            try {
                execute();
            } catch (EngineError ex) {
                LOG.error(ex.code().toString(), ex);
            }
        } else {
            LOG.info("EngineStatus: [{}], Skip [{}]", EngineStatusManagement.status(), this.toString());
        }
    }

    public boolean isRunning() {
        return EngineStatusManagement.status() == EngineStatusManagement.Status.RUNNING;
    }

    public abstract void execute() throws EngineError;
}
