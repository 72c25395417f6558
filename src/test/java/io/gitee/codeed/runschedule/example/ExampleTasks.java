package io.gitee.codeed.runschedule.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ExampleTasks {

    private static final Logger log = LoggerFactory.getLogger(ExampleTasks.class);

    @Scheduled(cron = "0 0 * * * *")
    public void hourlyReport() {
        log.info("hourly report ran");
    }

    @Scheduled(cron = "0 30 2 * * *")
    public void nightlyCleanup() {
        log.info("nightly cleanup ran");
    }

}
