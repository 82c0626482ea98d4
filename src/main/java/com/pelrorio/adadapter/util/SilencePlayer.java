/*
 * Simulates playing a silent clip by advancing a position counter on a java.util.Timer, one period
 * per tick, until it reaches interval; no audio is produced. Control methods are gated by the
 * current State, and changeState notifies the listener only on a real change. Progress, completion
 * and the completion state change run on the Timer's thread and share position, state and the task
 * with the caller.
 */
package com.pelrorio.adadapter.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SilencePlayer {
    public interface StateListener {
        void onStateChange(State state);
    }
    public interface ProgressListener {
        void onProgressChange(int current, int total);
    }
    public interface CompleteListener {
        void onComplete();
    }
    public enum State {
        READY,
        STOPPED,
        PLAYING,
        PAUSED,
        ERROR
    }
    
	private static final String TAG = SilencePlayer.class.getSimpleName();
	
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    
	/**
	 * Set to READY by the constructor before any listener can be attached, so that first change is
	 * never reported.
	 */
	State state = null;
	
	long interval;
	long period;
	long position;
	Timer timer;
	TimerTask tTask;
	
	public SilencePlayer(long interval, long period) {
		this.interval = interval;
		this.period = period;

		this.position = 0;
		
		initScheduler();
	}
	
	public void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}
	
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	public void setCompleteListener(CompleteListener listener) {
		this.completeListener = listener;
	}
	
	public State getState() {
		return this.state;
	}
	
	public int getPosition() {
		return (int)this.position;
	}
	
	public int getDuration() {
		return (int)this.interval;
	}
	
    public void play() {
    	Log.d(TAG, "play, state: " + this.state);
    	
        // STOPPED and ERROR are not accepted, so a stopped or completed player cannot play again;
        // the inner check keeps an ERROR set by startScheduler from becoming PLAYING.
        if (this.state == State.PAUSED || this.state == State.READY) {
        	this.startScheduler();
        	if (this.state != State.ERROR) {
        		this.changeState(State.PLAYING);
        	}
        }
    }
    
    public void pause() {
    	if (this.state == State.PLAYING) {
        	this.stopScheduler();
        	this.changeState(State.PAUSED);
    	}
    }

    public void resume() {
        this.play();
    }

    public void rewind() {
    	if (this.state == State.PLAYING || this.state ==State.PAUSED ){
    		// A running task keeps ticking and counts up from zero on its next run.
    		this.position = 0;
    	}
    }

    public void stop() {
    	if (this.state == State.PLAYING || this.state ==State.PAUSED ){
    		this.stopScheduler();
    		this.changeState(State.STOPPED);
    	}
    }
    
    public void dispose() {
    	// Cleared first so the stop below reports no STOPPED change.
    	this.stateListener = null;
    	this.progressListener = null;
    	this.completeListener = null;
    	
    	this.stop();
    	
    	if (this.timer != null) {
    		this.timer.cancel();
    		this.timer = null;
    	}
    }
	
	protected void changeState(State state) {
		Log.d(TAG, "changeState: " + state);
		
        if (this.state != state) {
            this.state = state;
            if (this.stateListener != null) {
                this.stateListener.onStateChange(state);
            }
        }
	}
	private void doCompletion() {
		this.changeState(State.STOPPED);
		if (this.completeListener != null) {
			this.completeListener.onComplete();
		} 
	}

	private boolean checkValidParameter() {
		boolean control = false;
		// Interval 1000 with period 1000 fails here and gives ERROR.
		if ((interval > 0) && (period > 0) && (period < interval)) {
			control = true;
		}
		return control;
	}
	
	private void initScheduler() {
		this.changeState(State.READY);
		this.timer = new Timer();
	}
	
	private void startScheduler() {
		if (!checkValidParameter()) {
			this.changeState(State.ERROR);
			return;
		}
		// Built anew on every start because a cancelled TimerTask cannot be rescheduled; position
		// carries over, so resuming continues after a pause.
		tTask = new TimerTask() {
			@Override
			public void run() {
				// With interval 1000 and period 300, ticks report 300, 600, 900 and 1200, then the
				// fifth tick completes.
				if (position >= interval) {
					stopScheduler();
					doCompletion();
					return;
				}
				position += period;
				if (progressListener != null) {
					progressListener.onProgressChange(getPosition(), getDuration());
				}
			}
		};
		timer.scheduleAtFixedRate( tTask, 0, period);
	}
	
	private void stopScheduler() {
		if (tTask != null) {
			tTask.cancel();
			tTask = null;
		}
	}
}
