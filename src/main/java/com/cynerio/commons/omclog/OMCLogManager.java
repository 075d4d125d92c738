/*
 * A Spring bean that sets up the process-wide OMCService and schedules a Quartz cron job that
 * rolls it to a new log file. afterPropertiesSet stores this bean as the static instance,
 * initializes OMCService with the directory, prefix and date pattern, and registers the job either
 * on an injected Scheduler or on one from StdSchedulerFactory. Both the job and the static log
 * method reach the service through that static instance. When the context closes, dispose shuts
 * down a self-made scheduler, disposes the service and clears the instance.
 */
package com.cynerio.commons.omclog;

import com.cynerio.commons.omclog.model.OmcVO;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.StringUtils;

public class OMCLogManager implements InitializingBean,
		ApplicationListener<ContextClosedEvent> {

	/**
	 * Quartz creates this job itself, so it reaches the service only through the static instance;
	 * an IOException ends the process.
	 */
	public static class OmcLogNewFileJob extends QuartzJobBean {

		private final Logger log = LogManager.getLogger(getClass());

		@Override
		public void executeInternal(JobExecutionContext ctx)
				throws JobExecutionException {
			try {
				instance.omcService.newOmcLogFile();
			} catch (IOException e) {
				log.error("OMC log file IO Exception!", e);
				System.exit(0);
			}
		}
	}

	private static final Logger log = LogManager.getLogger(OMCLogManager.class);
	private static OMCLogManager instance;

	public static OMCLogManager getInstance() {
		return instance;
	}

	private void initialize() throws IOException {

		// initialized blocks a second initialize on the same bean.
		if (instance.initialized) {
			throw new RuntimeException(
					"OMCLogManager instance has already been created!");
		} else {
			// If an OMCService already exists, initialize returns false and keeps it, and
			// getInstance then hands back that existing service.
			OMCService.initialize(directory, logPrefix, dateFormatString);
			instance.omcService = OMCService.getInstance();
			instance.registSchedule();
			instance.initialized = true;
			log.info("===== initialize OMCLogManager instance! =====");
		}
	}

	public static void log(OmcVO omcVo) {

		// Entries logged before initialization or after dispose are silently dropped.
		if (instance != null) {
			instance.omcService.log(omcVo);
		}
	}

	private OMCService omcService;
	private File directory;
	private String logPrefix;
	private String dateFormatString;

	private String newFileCron;

	@Autowired(required = false)
	private Scheduler schedBean;

	/**
	 * Set false to always create a dedicated scheduler instead of using the injected one.
	 */
	private boolean useBean = true;

	private Scheduler sched = null;

	private boolean initialized = false;

	@Override
	public void afterPropertiesSet() throws Exception {

		// Only the first bean becomes the singleton; later beans return here without scheduling
		// anything.
		if (null != instance) {
			return;
		}

		// bean을 사용하지 않거나 이미 started 된 경우에는 자체 스케줄러를 생성한다.
		if (!useBean || (schedBean != null && schedBean.isStarted())) {
			// A null schedBean makes registSchedule create a scheduler and makes dispose shut it
			// down.
			schedBean = null;
		}

		// Must come before initialize, which reads its fields through instance.
		instance = this;
		initialize();
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		dispose();
		instance = null;
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	public void setUseBean(boolean useBean) {
		this.useBean = useBean;
	}

	public void dispose() {
		if (instance == null) {
			return;
		}

		// Only a scheduler this class created is shut down; an injected one is left running.
		if (schedBean == null) {
			try {
				// Gracefully stop the Scheduler
				sched.shutdown(true);
				sched.clear();
			} catch (Exception e1) {
			}
		}

		omcService.dispose();

		sched = null;
		initialized = false;
		instance = null;
		log.info("dispose OMCLogManager instance!");
	}

	public void setNewFileCron(String newFileCron) {
		this.newFileCron = newFileCron;
	}

	private void registSchedule() {
		log.info("------- OMC Log Schedule Initializing ----------------------");

		if (schedBean == null) {
			SchedulerFactory sf = new StdSchedulerFactory();

			try {
				sched = sf.getScheduler();
			} catch (SchedulerException e1) {
				log.error("failed OMC Log initializing!.", e1);
				System.exit(0);
			}
		} else {
			sched = schedBean;
		}

		log.info("------- OMC Log Schedule Initialization Complete -----------");

		log.info("------- OMC Log Scheduling Jobs -------------------");

		JobDetail job = JobBuilder.newJob(OmcLogNewFileJob.class)
				.withIdentity("omcLogNewFileJobDetail_", "group1_").build();

		String cronExpression = instance.newFileCron;
		// The default Quartz cron fields (seconds, minutes, hours, every day of month, any month,
		// no weekday) fire at 00:00:00 daily.
		if (!StringUtils.hasText(cronExpression)) { // default : 매일 자정에
			cronExpression = "0 0 0 1/1 * ?";
		}
		log.info("omc new file cron schedule expression:" + cronExpression);

		CronTrigger trigger = null;

		try {
			trigger = TriggerBuilder
					.newTrigger()
					.withIdentity("omcLogNewFileTrigger_", "group1")
					.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
					.build();
		} catch (Exception e1) {
			log.error("failed OMC Log schedule initializing(create Trigger)!.",
					e1);
			System.exit(0);
		}

		// Schedule the job with the trigger
		try {
			// A job and trigger with fixed identities are scheduled, and start() is called whether
			// the scheduler was injected or created here.
			sched.scheduleJob(job, trigger);
			sched.start();
		} catch (SchedulerException e1) {
			log.error("failed OMC Log schedule initializing(to register job)!.");
			throw new RuntimeException("failed OMC Log schedule initializing(to register job)!");
		}
		
		log.info("------- Started OMC Log Scheduler -----------------");
	}

}
