package com.galtenex.am.util;

/**
 * This class attempts to erase characters echoed to the console.
 */
class MaskingThread extends Thread {
	   private volatile boolean stop;
	   private char echochar = '*';

	   /**
	    *
	    *@param prompt The prompt displayed to the user
	    */
	   public MaskingThread(String prompt) {
	       stop = true;
	       System.out.print(prompt);
	   }

	   /**
	    * Begin masking until asked to stop.
	    */
	   public void run() {

	       int priority = Thread.currentThread().getPriority();
	       Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

	       try {
	           // Loops while the flag is true; the constructor sets it true and stopMasking()
	           // clears it, so a stop issued before run() starts still ends masking.
	           while (stop) {
	               // Backspace then the echo character overwrites the last character shown on the
	               // console.
	               System.out.print("\010" + echochar);
	               try {
	                   // attempt masking at this rate
	                   Thread.currentThread().sleep(1);
	               } catch (InterruptedException iex) {
	                   // Restores the interrupt status so callers can see it, then ends masking.
	                   Thread.currentThread().interrupt();
	                   return;
	               }
	           }
	       } finally { // restore the original priority
	           // Restored even on early return, so the thread's priority is left as it was found.
	           Thread.currentThread().setPriority(priority);
	       }
	   }

	   /**
	    * Instruct the thread to stop masking.
	    */
	   public void stopMasking() {
	       this.stop = false;
	   }
	}
