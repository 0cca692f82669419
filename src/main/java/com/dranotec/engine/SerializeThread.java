/*
 * Serializes one GameObject on its own thread into a private DataWriter, so the shared writer is
 * only touched later, through writeOutput. run leaves either failed set, or the serialized text
 * with its last two characters removed in output, and sets finished last. Callers poll isFinished,
 * then check isFailed or call writeOutput, which opens a block on the shared writer with the
 * stored text. Threads order by the public priority field in ascending order through compareTo.
 */
package com.dranotec.engine;

public final class SerializeThread extends Thread implements Comparable {
	private SerializeThread parent;
	
	// The data writer to deposit our results onto
	private DataWriter writer;
	
	// Object we're supposed to save
	private GameObject target;
	
	// Once the thread is finished, you can write the output
	private boolean failed;
	/**
	 * finished is volatile and is written last in run. A thread that sees isFinished() return true
	 * therefore also sees the failed and output values written before it.
	 */
	private volatile boolean finished;
	
	private String output;
	
	public int priority;
	
	private static boolean verbose = false;
	
	public SerializeThread(SerializeThread parent,
			DataWriter writer, GameObject target) {
		this.parent = parent;
		this.writer = writer;
		this.target = target;
		this.failed = false;
		this.finished = false;
		this.output = null;
		this.priority = -1;
	}
	
	private int comparePriority(SerializeThread other) {
		SerializeThread tt = other;
		if (this.priority < tt.priority) {
			return -1;
		} else if (this.priority > tt.priority) {
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public final void start() {
		super.start();
	}
	
	@Override
	public final void run() {
		try {
			DataWriter local = new DataWriter();
			
			try {
				if (FileUtil.xdata == null) {
					System.err.println("xdata was null!");
				}
			
				if (target == null) {
					System.err.println("obj was null!");
				}
				
				// With a null target the message above is printed and this call throws. The catch
				// then marks the thread failed.
				this.target.serialize(local);
				
				// The shared writer's indent is copied onto the local writer only when serialize
				// returned without throwing.
				local.setIndent(this.writer.getIndent());
			} catch (Exception e) {
				this.failed = true;
				System.err.println("Error serializing:");
				e.printStackTrace();
				
				if (this.target != null) {
					System.err.println("Object: " + this.target.getName());
				} else {
					System.err.println("Object was null!");
				}
			}
			
			if (!failed) {
				this.output = local.getText();
				// An empty serialization counts as a failure, so writeOutput will add nothing for
				// this object.
				if (this.output.equals("")) {
					this.failed = true;
					System.err.println("TDW stream was empty for object " + this.target);
				} else {
					// Drop the last two characters
					this.output = this.output.substring(0, 
							this.output.length() - 2);
				}
			}
		} catch (Exception e) {
			this.failed = true;
			System.err.println("Caught general serialization error:");
			e.printStackTrace();
		}
		
		this.finished = true;
	}
	
	public final boolean isFinished() {
		return this.finished;
	}
	
	public final boolean isFailed() {
		return this.failed;
	}
	
	private GameObject getTarget() {
		return this.target;
	}
	
	/**
	 * Until run has finished, output is still null and failed is still false. Calling this earlier
	 * would pass null to beginBlock.
	 */
	public final void writeOutput() {
		if (this.failed) {
			return;
		}
		
		this.writer.beginBlock(this.output);
	}
	
	public final String getOutput() {
		return this.output;
	}
	
	
	private SerializeThread getParent() {
		return this.parent;
	}
	
	@Override
	public final int compareTo(Object other) {
		return this.comparePriority((SerializeThread) other);
	}
}
