/*
 * Models a 2D line segment between two movable points that can be drawn on screen and tested for
 * crossings with other segments. The constructor, tick and update all funnel into updateBounds,
 * which rebuilds the derived state: endpoint ordering, slope and intercept, length, the optional
 * normal and the transform of the stretched-pixel sprite that draw renders. intersects and
 * intersection answer geometry questions from the live endpoint coordinates. serialize writes
 * keyed fields that parseInto reads back into a new or existing line, and copyInto rebuilds the
 * same state on another instance.
 */
package com.dranotec.engine;

public class Line extends DrawableObject {
		
	
	public Point start;
	
	public Point end;
	
	/**
	 * leftPoint, rightPoint, lowerPoint and upperPoint are always the start or end object itself,
	 * never a copy; intersects and copyInto depend on comparing them to start with ==.
	 */
	public Point leftPoint;
	
	public Point rightPoint;
	
	public Point lowerPoint;
	
	public Point upperPoint;
	
	/**
	 * Recomputed in updateBounds from the left-to-right deltas. A vertical segment divides by a
	 * zero deltaX, so slope becomes infinite, or NaN when both endpoints coincide.
	 */
	public float slope;
	
	public float intercept;
	
	public float deltaY;
	
	public float deltaX;
	
	public float drawThickness;
	
	public boolean useAbsoluteThickness;
	
	public boolean hasNormal;
	
	/**
	 * Stays null until updateBounds runs with hasNormal set or updateNormal is called; draw skips
	 * the arrow while it is null.
	 */
	public Vector2 normal;
	
	private boolean normalFlipped;
	
	public boolean validCollisionAxis;
	
	/**
	 * Holds -1 until the first updateBounds call stores the endpoint distance.
	 */
	private float length;
	
	private boolean cachedFlag;
	
	private float[] scratch;
	
	private DrawableObject sprite;
	
	private static ObjectPool sharedPool;
	
	private static boolean loaded = false;
	
	private boolean showArrow;
	
	public static Line create(float x1, float y1, float x2, float y2) {
		return new Line(x1, y1, x2, y2);
	}
	
	@Override
	public final void dispose() {
		if(this.sprite != null)
			this.sprite.dispose();
		this.sprite = null;
		super.dispose();
	}
	
	protected Line(float x1, float y1, float x2, float y2) {
		super("line");
	
		this.start = Point.create(x1, y1);
		this.end = Point.create(x2, y2);
		this.length = -1f;
		
		this.drawThickness = 1f;
		this.useAbsoluteThickness = false;
		
		this.hasNormal = false;
		this.normal = null;
		this.normalFlipped = false;
		this.validCollisionAxis = true;
		this.cachedFlag = false;
		
		this.scratch = new float[2];
		this.scratch[1] = this.scratch[0] = 0;
		
		this.showArrow = false;
		
		this.sprite = null;
		
		// The sprite must exist before updateBounds below, because updateBounds writes its scale,
		// rotation and location.
		this.initSprite();
		
		this.start.fixed = false;
		this.end.fixed = false;
		
		this.updateBounds();
	}
	
	private void initSprite() {
		
		this.sprite = DrawableObject.create("line_sprite");
		this.sprite.graphics.setAsset(Asset.load("gfx/pixel"));
		this.sprite.cullable = false;
		this.sprite.layoutFrozen = true;
	}
	
	@Override
	public final void update() {
		// A destroyed line neither updates its base nor recomputes bounds.
		if(this.destroyed)
			return;
		
		super.update();
		
		this.updateBounds();
	}
	
	@Override
	public void updateBounds() {
		// The endpoints take the object's location scale before their coordinates are read, so the
		// bounds below use the same scale.
		this.start.scale = this.location.scale;
		this.end.scale = this.location.scale;
		
		this.scratch = this.scale.getValues();
		
		float[] vec1, vec2;
		float x1, y1, x2, y2;
		
		vec1 = this.start.toArray();
		vec2 = this.end.toArray();
		x1 = vec1[0];
		y1 = vec1[1];
		x2 = vec2[0];
		y2 = vec2[1];
		
		// Order the endpoints horizontally and vertically
		if(x1 < x2) {
			this.leftPoint = this.start;
			this.rightPoint = this.end;
			
		}else {
			this.leftPoint = this.end;
			this.rightPoint = this.start;
		}
		
		if(y1 < y2) {
			this.lowerPoint = this.start;
			this.upperPoint = this.end;			
		}else {			
			this.lowerPoint = this.end;
			this.upperPoint = this.start;
		}
		
		this.deltaY = this.rightPoint.getY() - this.leftPoint.getY();
		this.deltaX = this.rightPoint.getX() - this.leftPoint.getX();
				
		// Example (3,1) to (1,5): left is (1,5) and right is (3,1), so deltaX = 2, deltaY = -4,
		// slope = -2 and intercept = 1 - (-2 * 3) = 7. Checking the other endpoint gives -2 * 1 +
		// 7 = 5.
		this.slope = this.deltaY / this.deltaX;	
		this.intercept = y1 - (this.slope * x1);
		
		// The normal is only rebuilt here when hasNormal is set; otherwise any vector from
		// updateNormal is left as it was.
		if(this.hasNormal) {
			this.normal = Vector2.fromDirection(x1, y1, x2, y2);
			this.normal.normalized = this.validCollisionAxis;
			
			if(this.normalFlipped) {
				this.normal.negate();
			}
		}
		
		this.length = Geometry.distance(x1, y1, x2, y2);
		
		// The sprite is a stretched pixel centred between the endpoints
		this.sprite.scale.set(this.length, this.drawThickness);
		this.sprite.rotation.set((float)Math.atan2(y2 - y1, x2 - x1));
		this.sprite.location.set((x1 + x2) / 2f, (y1 + y2) / 2f, 0);
	}
	
	@Override
	public final float getMinX() {
		return this.leftPoint.getX();
	}
	
	@Override
	public final float getMaxX() {
		return this.rightPoint.getX();
	}
	
	@Override
	public final float getMinY() {
		return this.lowerPoint.getY();
	}
	
	@Override
	public final float getMaxY() {
		return this.upperPoint.getY();
	}
	
	private static boolean isCounterClockwise(float[] vec1, float[] vec2, float[] vec3) {		
		// Sign test on the cross product of (vec2 - vec1) and (vec3 - vec1). (0,0),(1,0),(0,1)
		// gives 1 > 0, so true. Collinear points give equal sides and return false.
		if((vec3[1] - vec1[1]) * (vec2[0] - vec1[0]) > (vec2[1] - vec1[1]) * (vec3[0] - vec1[0]))
			return true;
		
		return false;
	}
	
	private float getLength() {
		return this.length;
	}
	
	public final boolean intersects(Line line) {
		
		float[] startVec, endVec, otherStartVec, otherEndVec;
		
		startVec = this.start.toArray();
		endVec = this.end.toArray();
		otherStartVec = line.start.toArray();
		otherEndVec = line.end.toArray();
		
		// The ordering fields are compared by identity so that left and right use the coordinates
		// just read rather than ones from an earlier update.
		float[] left = (this.start == this.leftPoint) ? (startVec) : (endVec);
		float[] right = (this.start == this.rightPoint) ? (startVec) : (endVec);
		
		float[] otherLeft = (line.start == line.leftPoint) ? (otherStartVec) : (otherEndVec);
		float[] otherRight = (line.start == line.rightPoint) ? (otherStartVec) : (otherEndVec);
		
		float slope1 = (right[1] - left[1]) / (right[0] - left[0]);
		float intercept1 = startVec[1] - (slope1 * startVec[0]);
		
		float slope2 = (otherRight[1] - otherLeft[1]) / (otherRight[0] - otherLeft[0]);
		float intercept2 = otherStartVec[1] - (slope2 * otherStartVec[0]);
		
		// Segments on one line intersect where their extents overlap; the orientation test below
		// cannot tell.
		if((slope1 == slope2) && (intercept1 == intercept2))
			return Math.max(left[0], otherLeft[0]) <= Math.min(right[0], otherRight[0]) &&
					Math.max(Math.min(startVec[1], endVec[1]), Math.min(otherStartVec[1], otherEndVec[1])) <= Math.min(Math.max(startVec[1], endVec[1]), Math.max(otherStartVec[1], otherEndVec[1]));
		
		// Each segment's endpoints must lie on opposite sides of the other segment
		boolean b = (isCounterClockwise(startVec, otherStartVec, otherEndVec) != isCounterClockwise(endVec, otherStartVec, otherEndVec)) &&
				(isCounterClockwise(startVec, endVec, otherStartVec) != isCounterClockwise(startVec, endVec, otherEndVec));
	
		return b;
	}
	
	public final float[] intersection(Line otherLine) {
		
		float[] vec1, vec2, vec3, vec4;
		
		vec1 = this.start.toArray();
		vec2 = this.end.toArray();
		
		vec3 = otherLine.start.toArray();
		vec4 = otherLine.end.toArray();
		
		float x1 = vec1[0];
		float y1 = vec1[1];
		
		float x2 = vec2[0];
		float y2 = vec2[1];
		
		float x3 = vec3[0];
		float y3 = vec3[1];
		
		float x4 = vec4[0];
		float y4 = vec4[1];
		
		float xOffset = x2 - x1;
		float yOffset = y2 - y1;
		
		float xOffset2 = x4 - x3;
		float yOffset2 = y4 - y3;
		
		// Parametric positions of the crossing along both segments
		float s = (-yOffset * (x1 - x3) + xOffset * (y1 - y3)) / (-xOffset2 * yOffset + xOffset * yOffset2);
		float t = (xOffset2 * (y1 - y3) - yOffset2 * (x1 - x3)) / (-xOffset2 * yOffset + xOffset * yOffset2);
		
		if(s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			
			float xOut = x1 + (t * xOffset);
			float yOut = y1 + (t * yOffset);
			
			// The point is also checked against the combined bounding box of all four endpoints.
			if(xOut >= Math.min(Math.min(x1, x2), Math.min(x3, x4)) &&
					xOut <= Math.max(Math.max(x1, x2),  Math.max(x3, x4))) {
				
				if(yOut >= Math.min(Math.min(y1, y2), Math.min(y3, y4)) &&
						yOut <= Math.max(Math.max(y1, y2),  Math.max(y3, y4))) {
				
					return new float[] { xOut, yOut };
				}
				
			}
			
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the normal from the current endpoints whether or not hasNormal is set, applies the
	 * collision-axis flag and the flip, and returns that same vector. hasNormal itself is not
	 * changed.
	 */
	public final Vector2 updateNormal() {
		float[] startVec, endVec;
		
		startVec = this.start.toArray();
		endVec = this.end.toArray();
		
		this.normal = Vector2.fromDirection(startVec[0], startVec[1], endVec[0], endVec[1]);
		this.normal.normalized = this.validCollisionAxis;
		
		if(this.normalFlipped) {
			this.normal.negate();
		}
		
		return this.normal;	
	}
	
	private float[] getDistancesTo(float tempX, float tempY) {
		
		float[] startVec = this.start.toArray();
		float resultX = startVec[0];
		float resultY = startVec[1];
		
		float dist = Geometry.distance(tempX, tempY, resultX, resultY);
		
		float[] endVec = this.end.toArray();
		float resultX2 = endVec[0];
		float resultY2 = endVec[1];
		
		float dist2 = Geometry.distance(tempX, tempY, resultX2, resultY2);
		
		if(dist < dist2)
			return new float[] { dist, dist2 };
		
		return new float[] { dist2, dist };
	}
	
	@Override
	public final void tick(float dt) {
		super.tick(dt);
		
		// The endpoints advance before the bounds are rebuilt, so the sprite follows them in the
		// same tick.
		this.start.update(dt);
		this.end.update(dt);
		
		this.updateBounds();
	}
	
	@Override
	public final void draw(Camera camera) {
		if(!this.isVisible())
			return;
		
		if(this.isInvisible)
			return;

		// Bounds are refreshed lazily here when boundsValid is false.
		if(!this.boundsValid)
			this.updateBounds();
		
		float[] colorArray = this.color.toArray();
		this.sprite.color.set(colorArray[0], colorArray[1], colorArray[2], colorArray[3]);
		
		// This replaces the sprite height set in updateBounds with drawThickness scaled by the
		// camera zoom. Because updateBounds sets the height again on every call, the adjustment
		// has to be redone on each draw.
		if(this.useAbsoluteThickness)
			this.sprite.scale.set(this.sprite.scale.getX(), this.drawThickness * camera.location.getZoom() / (Units.getScale() / 1920f));
		
		// The sprite is drawn with an identity matrix and flushed before the matrix is replaced
		// with the camera's combined matrix for the arrow.
		camera.renderer.matrix.idt();
		this.sprite.draw(camera);
		camera.renderer.flush();
		
		// Arrow at the midpoint pointing along the normal
		if(this.showArrow && this.normal != null) {
			camera.renderer.matrix.set(camera.getCombinedMatrix());	
			
			float[] startVec = this.start.toArray();
			float[] endVec = this.end.toArray();
			
			float midX = (startVec[0] + endVec[0]) / 2f;
			float midY = (startVec[1] + endVec[1]) / 2f;
			
			// The angle points opposite the normal and is then turned back a quarter turn (pi/2).
			float angle = (float)Math.atan2(-this.normal.getY(), -this.normal.getX()) - 1.5707963267948966f;
			
			Asset asset = Asset.load("gfx/arrow");
			
			Sprite2.drawAssetTransformed(asset, midX, midY, angle, camera.unitScale, camera.unitScale, 0f, 0f, new float[] { 1f, 1f, 1f, 1f }, camera.renderer, camera.unitScale);		
		}
	}

	@Override
	public final void serialize(DataWriter writer) {
		writer.begin("Line");
		
		writer.writeKey("p1");
		this.start.serialize(writer);
		
		writer.writeKey("p2");
		this.end.serialize(writer);
		
		writer.write("draw_thickness", this.drawThickness);
		writer.write("use_absolute_thickness", this.useAbsoluteThickness);
		writer.write("is_normal_flipped", this.normalFlipped);
		writer.write("is_valid_collision_axis", this.validCollisionAxis);
		
		// The base object's fields are written only when there is no parent, or the parent lacks
		// the simple_serialize flag.
		if(this.parent == null || (!this.parent.hasFlag("simple_serialize"))) {
			writer.writeKey("base");
			super.serialize(writer);
		}
		
		writer.end();
	}
	
	public static Line loadFromString(String str) {
		return parseInto(str, null);
	}
	
	/**
	 * Reads the keyed fields in any order into the given line, or into a new zero-length line when
	 * it is null, then clears the fixed flags and rebuilds bounds so the derived fields match the
	 * loaded endpoints.
	 */
	public static Line parseInto(String str, Line line) {	
			
		DataReader reader = new DataReader(str);		
		String header = reader.readHeader();
		
		// A header mismatch raises an error event, but parsing still goes on with the remaining
		// tokens.
		if(!header.equals("<Line>")) {
			ErrorReport report = ErrorReport.create("data_cast_fail");
			report.addDetail(reader.readHeader() + " =/= <Line>");
			Event.raise(null, EventType.ERROR, "data_cast_fail", report);
		}
					
		if(line == null)
			line = Line.create(0f, 0f, 0f, 0f);
		
		while(reader.hasNext()) {
			String token = reader.nextString();
			
			if(token.equals("p1")) {
				// Each endpoint is parsed into a temporary Point, copied in and disposed, so
				// line.start and line.end stay the same objects the ordering fields refer to.
				Point temp = Point.parse(reader.nextString());
				line.start.set(temp.getX(), temp.getY());
				temp.dispose();
				
			}else
			if(token.equals("p2")) {
				Point temp = Point.parse(reader.nextString());
				line.end.set(temp.getX(), temp.getY());
				temp.dispose();
				
			}else	
			if(token.equals("draw_thickness")) {
				line.drawThickness = reader.nextFloat();
				
			}else		
			if(token.equals("use_absolute_thickness")) {
				line.useAbsoluteThickness = reader.nextBoolean();
				
			}else
			if(token.equals("is_normal_flipped")) {
				line.normalFlipped = reader.nextBoolean();
			}else
			if(token.equals("is_valid_collision_axis")) {
				line.validCollisionAxis = reader.nextBoolean();
			}else
			if(token.equals("base")) {
				String next = reader.nextString();				
				DrawableObject.deserialize(next, line);
		
			}
		}
		
		line.start.fixed = false;
		line.end.fixed = false;
		
		line.updateBounds();
		
		return line;
		
	}
	
	@Override
	public final Copyable copy() {
		// The new line is built from the current endpoints, then copyInto overwrites the rest of
		// its state.
		return (Line)this.copyInto(Line.create(this.start.getX(), this.start.getY(), this.end.getX(), this.end.getY()));
	}
	
	@Override
	public final Copyable copyInto(Copyable obj) {
		if(obj == null)
			obj = new Line(0f, 0f, 0f, 0f);
		
		Line line = (Line) obj;
		
		// The sprite is replaced with a copy of this one before the base state is copied.
		line.sprite = (DrawableObject)this.sprite.copy();
		
		super.copyInto(line);
		
		line.length = this.length;
		
		this.start.copyInto(line.start);
		this.end.copyInto(line.end);
		
		// The ordering fields are mapped onto the target's own start and end, so the copy's
		// identity checks in intersects stay valid and never point at this line's points.
		if(this.leftPoint == this.start) {
			line.leftPoint = line.start;
		}else {
			line.leftPoint = line.end;
		}
		
		if(this.rightPoint == this.start) {
			line.rightPoint = line.start;
		}else {
			line.rightPoint = line.end;
		}
		
		if(this.lowerPoint == this.start) {
			line.lowerPoint = line.start;
		}else {
			line.lowerPoint = line.end;
		}
		
		if(this.upperPoint == this.start) {
			line.upperPoint = line.start;
		}else {
			line.upperPoint = line.end;
		}
		
		line.slope = this.slope;
		line.intercept = this.intercept;
		line.deltaY = this.deltaY;
		line.deltaX = this.deltaX;
		line.drawThickness = this.drawThickness;
		line.useAbsoluteThickness = this.useAbsoluteThickness;
		if(this.normal != null)
			line.normal = this.normal.copy();
		else
			line.normal = null;
		line.normalFlipped = this.normalFlipped;
		line.validCollisionAxis = this.validCollisionAxis;
		
		line.cachedFlag = this.cachedFlag;
		
		// Scratch values are zeroed rather than copied.
		line.scratch[1] = line.scratch[0] = 0f;
		
		line.showArrow = this.showArrow;
		
		return line;
	}
	
	@Override
	public Object clone() {
		return this.copy();
	}

}
