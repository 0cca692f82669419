package com.dranotec.engine;

import java.util.ArrayList;

/**
 * One point of a Path, with a value per dimension. Path.serialize writes it as a PathNode object
 * with the keys v0, v1, ... in order.
 */
public final class PathNode {
	public float[] values;

	public PathNode(float[] values) {
		this.values = values;
	}

	public static PathNode parse(String data) {
		final DataReader reader = new DataReader(data);
		// A wrong header raises an error event, but the values are still read.
		if (!reader.header().equals("<PathNode>")) {
			final ErrorReport error = ErrorReport.create("data_cast_fail");
			error.setMessage(reader.header() + " =/= <PathNode>");
			Event.send(null, EventType.ERROR, "data_cast_fail", error);
		}
		// The values are taken in the order written (v0, v1, ...).
		final ArrayList<Float> read = new ArrayList<Float>();
		while (reader.hasNext()) {
			final String name = reader.next();
			if (name.startsWith("v")) read.add(reader.nextFloat());
		}
		final float[] values = new float[read.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = read.get(i);
		}
		return new PathNode(values);
	}
}
