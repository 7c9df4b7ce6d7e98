/*
 * Runs a Job on a background WaitableThread and retries it until it reports success or the retry
 * budget runs out. It then calls completed() either on that worker thread or on the main looper.
 * start stops any earlier run first, so one executor has at most one thread of its own running at
 * a time.
 */
package com.belmevex.application.tasks;

import android.content.Context;
import android.os.Handler;

import com.belmevex.application.WaitableThread;

public class TaskCommandExecutor {
	private Context context;
	private int repeats;
	private int repeatTimeout; // in milliseconds
	private boolean synchronous;
	private WaitableThread thread;
	protected boolean stopped;
	private Job job;
	
	public TaskCommandExecutor(Context context, int repeats, int repeatTimeout, boolean synchronous){
		this.context = context;
		this.repeats = repeats;
		this.repeatTimeout = repeatTimeout;
		this.synchronous = synchronous;
	}
	
	public void start(Job job){
		stop();
		this.job = job;
		thread = new WaitableThread(){

			@Override
			protected void doJob() {
				execute();				
			}
			
		};
		thread.start();
	}
	
	public void stop(){
		if (thread != null){
			thread.stop();
			thread = null;
		}
	}
	
	
	protected void execute() {
		// The loop allows repeats+1 attempts: with repeats=2 and a job that always fails, execute
		// runs three times with a sleep after each one, including the last.
		for (int i=0; i<=repeats; i++){
			boolean executed = job.execute();
			if (executed)
				break;
			else
				try {
					Thread.sleep(repeatTimeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		// In synchronous mode completed() runs on the worker thread and the thread is not stopped
		// here.
		if (synchronous)
			job.completed();
		else
			new Handler(context.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					// Stopped first, so a job that completed() starts on this executor keeps running.
					stop();
					job.completed();		
				}
			});
		
	}
	
	public interface Job{
		public boolean execute();
		public void completed();
	}
}
