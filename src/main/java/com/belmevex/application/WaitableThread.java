/*
 * Runs doJob once on a worker thread: start stops any earlier worker, clears stopped and launches
 * a new one; stop sets stopped, wakes waiters on this object and joins, so an override of doJob
 * can end early by checking stopped or waiting on this.
 */
package com.belmevex.application;

public class WaitableThread {
   
    private Thread thread = null;
    protected boolean stopped;

    public void start() {
	stop();

	thread = new Thread(new Runnable() {
	    public void run() {
		WaitableThread.this.execute();
	    }
	});
	thread.setName("WaitableThread");
	stopped = false;
	thread.start();
    }

    public void stop() {
	if (thread != null) {
	    stopped = true;

	    synchronized (this) {
		this.notifyAll();
	    }

	    try {
		thread.join();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }

	    Logger.dbg(this, String.format("Thread %s stopped", thread.getName()));
	}
    }

    private void execute() {
	Logger.dbg(this, String.format("Thread %s executing", thread.getName()));
	synchronized (thread) {
	    thread.notifyAll();
	}
	try {
	    doJob();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	Logger.dbg(this, String.format("Thread %s completed", thread.getName()));
    }
    
    protected void doJob(){}
}
