/*
 * Holds one drawn instance's data as public fields: position and depth, rotation, scale, color,
 * frame counters, ordering and visibility. deserialize starts from the constructor's defaults and
 * overwrites only the fields whose tags it finds, so absent tags keep their defaults.
 */
package com.dranotec.engine;

/** An instance of a Sprite.

Contains location, orientation and color data.

**/
public final class Symbol
{
	//------------------------------------------------------------
	// Public interface
	//------------------------------------------------------------
	// Relevant member data.
	public int id;

	// Location, texture, depth.
	public CacheSlot parent;
	public float x, y, z, rz, sx, sy;
	public float r, g, b, a;
	public int parentId;
	public int frameIndex, lastFrame, loopCount;
	public int zOrder, layer;
	public boolean visible;

	// Defaults
	public Symbol()
	{
		id = -1;
		x = y = z = 0;
		rz = 0;
		r = g = b = a = 1;
		sx = sy = 1;
		frameIndex = 0;
		lastFrame = -1;
		loopCount = 0;
		parentId = 0;
		parent = null;
		// New instances start hidden.
		visible = false;
	}

	public static Symbol deserialize(String data_string)
	{
		DataReader data = new DataReader(data_string);

		String dataTag = data.getHeader();
		// A wrong header only dispatches an error event; parsing continues and a Symbol is still
		// returned.
		if (!dataTag.equals("<Symbol>"))
		{
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.setMessage(data.getHeader() + " =/= <Symbol>");
			Event.dispatch(null, EventType.ERROR, "data_cast_fail", report);
		}

		String curr_tag;
		Symbol to_return = new Symbol();
		while (data.hasNext())
		{
			curr_tag = data.nextString();

			// Only id, position, rotation, scale and color tags are read; parentId, the frame
			// counters, zOrder, layer and visible keep their constructor values.
			if (curr_tag.equals("id"))
			{
				to_return.id = data.nextInt();
			}
			else if (curr_tag.equals("x"))
			{
				to_return.x = data.nextFloat();
			}
			else if (curr_tag.equals("y"))
			{
				to_return.y = data.nextFloat();
			}
			else if (curr_tag.equals("z"))
			{
				to_return.z = data.nextFloat();
			}
			else if (curr_tag.equals("rx"))
			{
				// The tag "rx" is what fills rz.
				to_return.rz = data.nextFloat();
			}
			else if (curr_tag.equals("sx"))
			{
				to_return.sx = data.nextFloat();
			}
			else if (curr_tag.equals("sy"))
			{
				to_return.sy = data.nextFloat();
			}
			else if (curr_tag.equals("r"))
			{
				to_return.r = data.nextFloat();
			}
			else if (curr_tag.equals("g"))
			{
				to_return.g = data.nextFloat();
			}
			else if (curr_tag.equals("b"))
			{
				to_return.b = data.nextFloat();
			}
			else if (curr_tag.equals("a"))
			{
				to_return.a = data.nextFloat();
			}
		}
		
		return to_return;
	}
}
