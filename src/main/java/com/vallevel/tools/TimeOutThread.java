package com.vallevel.tools;

/**
 * Thread qui appelle le callback onTimeout une fois le délai (en ms) écoulé.
 * Un délai négatif désactive le timeout.
 * Le thread s'arrête s'il est interrompu avant l'expiration du délai.
 */
public class TimeOutThread extends Thread {

	
	private static final String TAG = "TimeOutThread - ";
	private long startTime = 0;
	private int timeOut = 0;
	private TimeOutThreadCallback callback = null;
	
	
	public TimeOutThread(int timeOut, TimeOutThreadCallback callback) {
		this.callback = callback;
        this.timeOut  = timeOut;
	}
	
	
	@Override
	public void run() { 
		
		try
		{
			
			if(timeOut < 0)
			{
				return;
			}
			
			startTime = System.currentTimeMillis();
			
	        
			while (true) {
				
				if (isInterrupted()) {
					return;
				}
				
				// The timeout is checked once a second, so onTimeout may fire up to about one
				// second late.
				sleep(1000);
				
				if(System.currentTimeMillis() > startTime + timeOut)
				{
					if (isInterrupted()) {
						return;
					}
					
					// With a null callback the loop never breaks and the thread runs until
					// interrupted.
					if(callback != null)
					{
						callback.onTimeout();
						break;
					}
				}
				
			}
		}
		catch (InterruptedException e)
		{
		}
	}
	
	
	
	public interface TimeOutThreadCallback 
	{
		public void onTimeout();
	}
	
}
