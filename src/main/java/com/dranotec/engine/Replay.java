/*
 * Holds an ordered list of recorded input frames and a cursor (frameIndex) that playback moves
 * through them. While recording, callers append frames with addFrame. For playback they call
 * rewind, then call advanceFrame once per step and read the current frame's speed, controller
 * states and keys; advanceFrame returning false marks the end. serialize writes the level id, the
 * seed, every frame and the base object state, spreading frame serialization over up to 32
 * SerializeThread workers whose outputs are written only after all have finished; parseReplay
 * reads the same keys back. The per-frame getters all read whichever frame frameIndex points at,
 * so they share that cursor.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Represents a series of inputs to advance the game simulation from the
 * initial game state.
 */
public final class Replay extends GameObject
{
	private static boolean verbose = false;
	
	public int frameIndex()
	{
		return frameIndex;
	}
	
	public boolean enabled = true;
	
	private boolean hasInitialState()
	{
		// True when the frame under the cursor carries an initial-state string; like the other
		// per-frame getters it needs 0 <= frameIndex < frame count, or ArrayList.get throws
		// IndexOutOfBoundsException.
		ReplayFrame current = (ReplayFrame)frames.get(frameIndex);
		
		if (current.initialState != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getInitialState()
	{
		// Always reads frame 0, whatever the cursor, so an empty replay throws here.
		ReplayFrame current = (ReplayFrame)frames.get(0);
		return current.initialState;
	}
	
	private float getFrameTime()
	{
		ReplayFrame current = (ReplayFrame)frames.get(frameIndex);
		return current.time;
	}
	
	public int getFrameCount()
	{
		return frames.size();
	}
	
	public float getFrameSpeed()
	{
		// Valid only while the cursor is on a frame; once advanceFrame has returned false,
		// frameIndex equals the frame count and this throws until rewind is called.
		ReplayFrame current = (ReplayFrame)frames.get(frameIndex);
		return current.speed;
	}
	
	public ArrayList getControllerStates()
	{
		ReplayFrame current = (ReplayFrame)frames.get(frameIndex);
		// Returns the frame's own list, so changes made through it alter the stored frame.
		return current.controllerStates;
	}
	
	public ArrayList getKeys()
	{
		ReplayFrame current = (ReplayFrame)frames.get(frameIndex);
		return current.keys;
	}
	
	//the recorded frames
	private ArrayList frames;
	//the current frame being used for input
	private int frameIndex;
	
	//id of the level this replay belongs to
	public String levelId;
	//random seed of the recording, -1 if not set
	public long initialRandomSeed;
	
	public Replay(String name)
	{
		super(name);
		
		// Empty level id and a seed of -1 mean unset; serialize leaves both keys out in that case.
		levelId = "";
		initialRandomSeed = -1;
		
		frameIndex = 0;
		frames = new ArrayList();
	}
	
	public void addFrame(float time,
						 float speed,
						 ArrayList controllerStates,
						 ArrayList keys)
	{
		// The new frame's id is the list size before adding, so ids run 0, 1, 2, … in insertion
		// order; both lists are kept by reference.
		ReplayFrame frame = new ReplayFrame(frames.size(),
											time,
											speed,
											controllerStates,
											keys);
		
		frames.add(frame);
		
		// Only the first added frame stamps the seed; later frames leave it unless it was reset to
		// -1.
		if (initialRandomSeed == -1)
		{
			initialRandomSeed = Geometry.currentTime();
		}
	}
	
	//should advance to the next state
	public boolean advanceFrame()
	{
		// The cursor moves before the bounds check: with 3 frames, calls from index 0 return true,
		// true, false, leaving frameIndex at 3, one past the last frame.
		frameIndex++;
		
		if (frameIndex >= frames.size())
		{
			//returning false means there are no states left
			return false;
		}
		
		return true;
	}
	
	public void rewind()
	{
		// Only the cursor is reset; the recorded frames stay.
		frameIndex = 0;
	}
	
	//serializes the frames on worker threads and also writes the result to replay.dat
	private static String buildReplay(ArrayList frames)
	{
		int THREAD_COUNT = 32;
		DataWriter doc = new DataWriter();
		boolean failed = false;
		ArrayList activeThreads = new ArrayList();
		ArrayList oldThreads = new ArrayList();
		ArrayList threads = new ArrayList();
		int i = 0;
		boolean allFinished;
		SerializeThread newThread;
		SerializeThread old;
		SerializeThread thread;
		SerializeThread parent;
		int size,j;
		
		// Polls without sleeping; each pass reaps finished workers, tops the pool back up to
		// THREAD_COUNT, and exits only once every frame has been started, none remain active and
		// every reaped worker reports finished.
		while (true)
		{
			try
			{
				if (i < frames.size() || activeThreads.size() > 0)
				{
					//check for completed threads
					size = activeThreads.size();
					for (j = 0; j < size; j++)
					{
						thread = (SerializeThread)activeThreads.get(j);
						// Finished workers are gathered first and removed in the next loop, so
						// activeThreads is not changed while it is being indexed.
						if (thread.isFinished())
						{
							oldThreads.add(thread);
						}
					}
					
					for (Iterator iter = oldThreads.iterator();
						 iter.hasNext();)
					{
						old = (SerializeThread)iter.next();
						
						if (old.isFailed())
						{
							failed = true;
						}
						
						activeThreads.remove(old);
						threads.add(old);
						
						// size ends as the count of still-running workers, so with 32 active and 5
						// finished it drops to 27 and the launch loop can start up to 5 more.
						size--;
					}
					
					oldThreads.clear();
					
					//for each open thread
					for (j = size;
						j < THREAD_COUNT &&
							i < frames.size();
						i++,j++)
					{
						parent = null;
						// Every worker started while others are active gets the most recently
						// added active worker as parent, chaining them; with no active workers j
						// is 0 and the parent stays null.
						if (j > 0)
						{
							parent = (SerializeThread)activeThreads.get(activeThreads.size() - 1);
						}
						
						//start a new writer for the frame
						newThread = new SerializeThread(parent,
														doc,
														(GameObject)frames.get(i));
						newThread.start();
						
						activeThreads.add(newThread);
						//frame index of this thread
						newThread.priority = i;
					}
				}
			}
			catch(Exception e)
			{
				// An exception marks the run failed, but polling continues until the exit test
				// passes, and the method then returns null instead of output.
				failed = true;
				System.err.println("An unexpected thing happened.");
				e.printStackTrace();
			}
			
			allFinished = true;
			for (Iterator iter = threads.iterator();
				 iter.hasNext();)
			{
				thread = (SerializeThread)iter.next();
				if (!thread.isFinished())
				{
					allFinished = false;
					break;
				}
			}
			
			if (i >= frames.size() &&
				activeThreads.size() == 0 &&
				allFinished)
			{
				if (!failed)
				{
					// Workers are ordered by SerializeThread's own ordering. The shared document's
					// text comes first, then each worker's output followed by CRLF.
					Collections.sort(threads);
					
					StringBuilder output = new StringBuilder();
					output.append(doc.getText());
					
					for (Iterator iter = threads.iterator();
						 iter.hasNext();)
					{
						thread = (SerializeThread)iter.next();
						output.append(thread.getOutput() + "\r\n");
					}
					
					FileUtil.writeFile("replay.dat", output.toString(), false);
					return output.toString();
				}
				
				System.err.println("Error while forming replay!");
				return null;
			}
		}
	}
	
	/**
	 * On a header mismatch an error event is sent and the data printed, but parsing still goes on.
	 * Values are applied to obj when it is given; otherwise they go to a new Replay named "obj".
	 * Frames are appended after any the target already holds, and the cursor is not reset.
	 */
	public static Replay parseReplay(String data,
									 Replay obj)
	{
		DataReader doc = new DataReader(data);
		
		if (!doc.readHeader().equals("<Replay>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(doc.readHeader() + " =/= <Replay>");
			
			Event.send(null,
					   EventType.ERROR,
					   "data_cast_fail",
					   report);
			
			(new Exception()).printStackTrace();
			System.err.println(data);
			
		}
		
		Replay replay;
		
		if (obj == null)
		{
			replay = new Replay("obj");
		}
		else
		{
			replay = obj;
		}
		
		String command;
		
		while(doc.hasNext())
		{
			command = doc.readString();
			
			if (command.equals("level_id"))
			{
				replay.levelId = doc.readString();
			}
			else if (command.equals("initial_random_seed"))
			{
				
				String valueStr = doc.readString();
				long longValue;
				// An empty seed value becomes 0 instead of reaching Long.parseLong; any other
				// non-numeric text throws NumberFormatException.
				if (valueStr.equals(""))
				{
					longValue = 0L;
				}
				else
				{
					longValue = Long.parseLong(valueStr);
				}
				replay.initialRandomSeed = longValue;
			}
			else if (command.equals("frame"))
			{
				ReplayFrame frame = ReplayFrame.parseFrame(doc.readString());
				replay.frames.add(frame);
			}
			else if (command.equals("base"))
			{
				// The "base" entry holds GameObject state and is applied onto this same replay.
				GameObject.deserialize(doc.readString(), replay);
			}
		}
		
		return replay;
	}
	
	//serialize by adding each individual frame to the document
	@Override
	public void serialize(DataWriter doc)
	{
		doc.beginObject("Replay");
				
		if (!levelId.isEmpty())
		{
			doc.write("level_id", levelId);
		}
		
		if (initialRandomSeed != -1)
		{
			doc.write("initial_random_seed",
				  String.valueOf(initialRandomSeed));
		}
		
		// Same worker-pool loop as buildReplay, except that each finished worker writes straight
		// into doc instead of into a string.
		int THREAD_COUNT = 32;
		boolean working = true;
		ArrayList activeThreads = new ArrayList();
		ArrayList oldThreads = new ArrayList();
		ArrayList threads = new ArrayList();
		int i = 0;
		boolean failed = false;
		boolean allFinished;
		SerializeThread newThread;
		SerializeThread old;
		SerializeThread thread;
		SerializeThread parent;
		int size,j;
		
		while (working)
		{
			try
			{
				//if there are still frames in the replay buffer
				if (i < frames.size() || activeThreads.size() > 0)
				{
					//check for completed threads
					size = activeThreads.size();
					for (j = 0; j < size; j++)
					{
						thread = (SerializeThread)activeThreads.get(j);
						if (thread.isFinished())
						{
							oldThreads.add(thread);
						}
					}
					
					for (Iterator iter = oldThreads.iterator();
						 iter.hasNext();)
					{
						old = (SerializeThread)iter.next();
						
						if (old.isFailed())
						{
							failed = true;
						}
						
						activeThreads.remove(old);
						threads.add(old);
						
						size--;
					}
					
					oldThreads.clear();
					
					//for each open thread
					for (j = size;
						j < THREAD_COUNT &&
							i < frames.size();
						i++,j++)
					{
						parent = null;
						if (j > 0)
						{
							parent = (SerializeThread)activeThreads.get(activeThreads.size() - 1);
						}
						
						//start a new writer for the frame
						newThread = new SerializeThread(parent,
														doc,
														(GameObject)frames.get(i));
						newThread.start();
						
						//keep an active reference to it
						activeThreads.add(newThread);
						//frame index of this thread
						newThread.priority = i;
					}
				}
			}
			catch(Exception e)
			{
				failed = true;
				System.err.println("An unexpected thing happened.");
				e.printStackTrace();
			}
			

			allFinished = true;
			for (Iterator iter = threads.iterator();
				 iter.hasNext();)
			{
				thread = (SerializeThread)iter.next();
				if (!thread.isFinished())
				{
					allFinished = false;
					break;
				}
			}
			
			// Printed on every polling pass, so a long save prints many progress lines.
			System.err.println("Replay saving: " + i + " / " + frames.size());
			if (i >= frames.size() &&
				activeThreads.size() == 0 &&
				allFinished)
			{
				if (!failed)
				{
					Collections.sort(threads);
					
					for (Iterator iter = threads.iterator();
						 iter.hasNext();)
					{
						// The "frame" key goes in before each worker writes, so each frame value
						// follows its key in sorted order, matching what parseReplay expects.
						doc.writeKey("frame");
						thread = (SerializeThread)iter.next();
						thread.writeOutput();
					}
					
					working = false;
				}
				else
				{
					// On failure no frame entries are written, but the base section and endObject
					// below still run, so the object is closed.
					System.err.println("Error while forming replay!");
					working = false;
				}
			}
		}//while working
		
		// parseReplay dispatches on each key as it reads it, so writing "base" last is not
		// required by the reader.
		doc.writeKey("base");
		super.serialize(doc);
		doc.endObject();
	}
	
	private static Replay fromString(String input)
	{
		return parseReplay(input,
						   null);
	}
	
	@Override
	public Copyable createCopy()
	{
		return copyInto(new Replay(name));
	}
	
	@Override
	public Copyable copyInto(Copyable obj)
	{
		if (obj == null)
		{
			obj = new Replay(new String(name));
		}
		
		Replay copy = (Replay)obj;
		
		// Beyond the base state, only the cursor and the frame references are copied. The copy
		// shares the same ReplayFrame objects and appends them after its own frames, while its
		// levelId and initialRandomSeed keep the target's values.
		super.copyInto(obj);
		
		copy.frameIndex = frameIndex;
		copy.frames.addAll(frames);
		
		return copy;
	}
	
	@Override
	public Object clone()
	{
		return createCopy();
	}
}
