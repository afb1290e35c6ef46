package org.springframework.tsf.core.config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the platform's scheduling configuration: finds every bean method annotated
 * {@code @TsfScheduled} and, once the application is ready, runs each on its own thread with its
 * initial and fixed delay until the context closes.
 */
@Configuration
public class TsfScheduleConfiguration implements BeanPostProcessor, ApplicationListener<ApplicationReadyEvent>, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(TsfScheduleConfiguration.class);

    private final List<TsfScheduledTask> pending = new ArrayList<>();

    private ScheduledExecutorService executor;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        ReflectionUtils.doWithMethods(ClassUtils.getUserClass(bean), method -> {
            TsfScheduled scheduled = AnnotationUtils.findAnnotation(method, TsfScheduled.class);
            if (scheduled != null) {
                pending.add(new TsfScheduledTask(bean, method, scheduled));
            }
        });
        return bean;
    }

    @Override
    public synchronized void onApplicationEvent(ApplicationReadyEvent event) {
        if (pending.isEmpty() || executor != null) {
            return;
        }
        executor = Executors.newScheduledThreadPool(pending.size(), runnable -> {
            Thread thread = new Thread(runnable, "tsf-scheduled");
            thread.setDaemon(true);
            return thread;
        });
        for (TsfScheduledTask task : pending) {
            executor.scheduleWithFixedDelay(task, task.scheduled.initialDelay(), task.scheduled.fixedDelay(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private static class TsfScheduledTask implements Runnable {
        private final Object bean;
        private final Method method;
        private final TsfScheduled scheduled;

        TsfScheduledTask(Object bean, Method method, TsfScheduled scheduled) {
            this.bean = bean;
            this.method = method;
            this.scheduled = scheduled;
            ReflectionUtils.makeAccessible(method);
        }

        @Override
        public void run() {
            try {
                method.invoke(bean);
            } catch (Exception e) {
                logger.error("Scheduled method {} failed.", method, e);
            }
        }
    }
}
