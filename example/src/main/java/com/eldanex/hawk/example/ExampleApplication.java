package com.eldanex.hawk.example;

import com.eldanex.hawk.config.client.configwatch.WatchNotify;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * A host application of the hawk config client: prints the fetched greeting and its version, and
 * on each published change prints the diffs, refreshes and prints the greeting again.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        Environment environment = context.getEnvironment();
        print(environment);
        WatchNotify watchNotify = context.getBean(WatchNotify.class);
        watchNotify.registerObserver(info -> {
            System.out.println("hawk: changed " + info.getNowVersion() + " -> " + info.getNewVersion());
            info.getDiffs().forEach(diff -> System.out.println("hawk:   " + diff));
            watchNotify.updateSpringContext();
            print(environment);
        });
        Thread.currentThread().join();
    }

    private static void print(Environment environment) {
        System.out.println("hawk: greeting=" + environment.getProperty("greeting")
                + " version=" + environment.getProperty("config.client.version"));
    }
}
