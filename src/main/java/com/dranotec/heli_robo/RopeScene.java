/*
 * Mouse-driven soft-body demo: a ring hull made by Shape.makeNGon(32, 100) has its points pulled
 * each tick toward an anchor hull made by Shape.makeNGon(32, 75), and the anchor follows
 * mouse_move events. tick adds velocity toward the anchor, applies distance constraints against
 * the ring's average point, between neighbouring points and against the anchor, and then steps
 * each point. draw collects the points of both hulls, orders them and joins them with green lines,
 * turning long gaps into curves. Both hulls live in the parts list, which every method reads by
 * position.
 */
package com.dranotec.heli_robo;

import com.dranotec.a.collision.DistanceConstraint;
import com.dranotec.a.collision.ConstraintMode;
import com.dranotec.a.collision.ConstraintSide;
import com.dranotec.engine.Camera;
import com.dranotec.engine.ConvexHull;
import com.dranotec.engine.CurvePath;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Line;
import com.dranotec.engine.Point;
import com.dranotec.engine.PointUtil;
import com.dranotec.engine.Segment;
import com.dranotec.engine.Shape;
import com.dranotec.engine.Vector2;

import java.util.ArrayList;

public final class RopeScene extends DrawableObject {
	
	/**
	 * Index 0 is the ring hull and index 1 the anchor hull; handleEvent, tick and draw all look
	 * them up by these positions.
	 */
	private ArrayList parts;

	private RopeScene(String name) {
		super(name);
		parts = new ArrayList();
		ConvexHull segment = Shape.makeNGon(32, 100);
		segment.color.set(1, 0, 0, 1);
		parts.add(segment);
		ArrayList<Line> lines = segment.getLines();
		// chain each line's start to the previous line's end
		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			// The last line wraps round to the first, so after the loop every line's end is the
			// same point object as the next line's start and the ring is closed.
			Line nextLine = (i != lines.size() - 1) ? lines.get(i + 1) : lines.get(0);
			nextLine.start = line.end;
		}
		ConvexHull anchor = Shape.makeNGon(32, 75);
		anchor.color.set(1, 0, 0, 1);
		parts.add(anchor);
	}
	
	@Override
	public final void update() {
		if (disposed) {
			return;
		}
		super.update();
		// Registers for mouse events so that handleEvent can move the anchor.
		Event.register(this, EventType.MOUSE);
	}
	
	@Override
	public final void handleEvent(Event event) {
		// The mouse_move payload is cast to a Segment, and its first point becomes the anchor's
		// position directly.
		if (event.name.equals("mouse_move")) {
			Segment seg = (Segment) event.data;
			ConvexHull anchor = (ConvexHull) parts.get(1);
			anchor.location.setXY(seg.first.getX(), seg.first.getY());
		}
	}

	@Override
	public final void tick(float deltaTime) {
		super.tick(deltaTime);
		ConvexHull segment = (ConvexHull) parts.get(0);
		ArrayList<Line> lines = segment.getLines();
		float centerX = 0;
		float centerY = 0;
		for (Line line : lines) {
			// Every ring point gets decay 0.98, once as a line's end and once as the next line's
			// start.
			line.end.velocity.decay = 0.98f;
			line.start.velocity.decay = 0.98f;
			// Sums the start positions for the ring's average point and nudges each start toward
			// the anchor by 1/100 of the offset; example: a start 300 left of the anchor gains 3
			// in x velocity.
			float[] lineCenter = line.start.toArray();
			centerX += lineCenter[0];
			centerY += lineCenter[1];
			ConvexHull anchor = (ConvexHull) parts.get(1);
			float diffX = anchor.location.getX() - lineCenter[0];
			float diffY = anchor.location.getY() - lineCenter[1];
			line.start.velocity.addXY(diffX / 100, diffY / 100);
		}
		ConvexHull segmentTemp = (ConvexHull) parts.get(0);
		ArrayList<Line> linesTemp = segmentTemp.getLines();
		// Each ring point is the start of exactly one line, so this is the mean of all ring
		// points.
		centerX /= linesTemp.size();
		centerY /= linesTemp.size();
		Point center = Point.create(centerX, centerY);
		float distance = Geometry.distance(centerX, centerY, ((ConvexHull) parts.get(1)).location.getX(),
				((ConvexHull) parts.get(1)).location.getY());
		// diffRope is positive only while the ring's average point is within 200 of the anchor;
		// example: at distance 150 it is 50, and the extra push below uses that 50.
		float diffRope = 200 - distance;
		for (int i = 0; i < linesTemp.size(); i++) {
			Line line = linesTemp.get(i);
			// Per point, in order: PUSH from the average point at 100 with factor 0.7, EXACT
			// spacing of 12.5 to the next point with 0.7, then PULL toward the anchor at 100 with
			// 0.1.
			DistanceConstraint.applyConstraint(line.start, center, ConstraintMode.PUSH, ConstraintSide.FIRST,
					ConstraintSide.FIRST, 100, 0.7f);
			DistanceConstraint.applyConstraint(line.start, line.end, ConstraintMode.EXACT, ConstraintSide.BOTH,
					ConstraintSide.BOTH, 12.5f, 0.7f);
			DistanceConstraint.applyConstraint(line.start, ((ConvexHull) parts.get(1)).location, ConstraintMode.PULL,
					ConstraintSide.FIRST, ConstraintSide.FIRST, 100, 0.1f);
			if (diffRope > 0) {
				DistanceConstraint.applyConstraint(line.start, ((ConvexHull) parts.get(1)).location, ConstraintMode.PUSH,
						ConstraintSide.FIRST, ConstraintSide.FIRST, diffRope, 0.2f);
			}
			// Because ends are shared with the next line's start, updating each start reaches every
			// point once each frame.
			line.start.update(deltaTime);
		}
	}
	
	@Override
	public final void draw(Camera camera) {
		super.draw(camera);
		// Gathers both endpoints of every line in both hulls, so each shared ring point is added
		// twice.
		ArrayList allPoints = new ArrayList();
		for (Object segment : parts) {
			ConvexHull seg = (ConvexHull) segment;
			ArrayList<Line> lines = seg.getLines();
			for (Line line : lines) {
				allPoints.add(line.start.toArray());
				allPoints.add(line.end.toArray());
			}
			seg.updateBounds();
		}
		float segLength = 100f;
		// The points come back as an ordered array; consecutive entries, and the last with the
		// first, are joined.
		float[][] orderedPoints = PointUtil.orderPoints(allPoints);
		ArrayList arcPoints = new ArrayList();
		for (int i = 0; i < orderedPoints.length; i++) {
			float[] point = orderedPoints[i];
			float[] nextPoint = (i == orderedPoints.length - 1) ? orderedPoints[0] : orderedPoints[i + 1];
			float diff = Geometry.distance(point[0], point[1], nextPoint[0], nextPoint[1]);
			// Gaps longer than segLength 100 are drawn as a CurvePath with 4 as its last argument;
			// shorter gaps as one straight line.
			if (diff > segLength) {
				// long gaps are bridged with a curve bulging out from the midpoint
				Vector2 vec = Vector2.fromDirection(point[0], point[1], nextPoint[0], nextPoint[1]);
				vec.negate();
				// The control point is the midpoint moved along the negated Vector2.fromDirection
				// vector by a tenth of the gap; example: a 200-long gap moves it by 20.
				float offset = diff / 10f;
				float offsetX = (point[0] + nextPoint[0]) / 2;
				float offsetY = (point[1] + nextPoint[1]) / 2;
				offsetX = offsetX + (vec.getX() * offset);
				offsetY = offsetY + (vec.getY() * offset);
				float[] control = new float[] {offsetX, offsetY};
				CurvePath curve = new CurvePath(point, nextPoint, control, control, 4);
				// Joins consecutive curve points with green lines, which are created anew on every
				// draw.
				for (int j = 0; j < curve.points.length - 1; j++) {
					Line line = Line.create(curve.points[j].getX(), curve.points[j].getY(), curve.points[j + 1].getX(), curve.points[j + 1].getY());
					line.color.set(0,  1,  0,  1);
					line.draw(camera);
				}
			} else {
				Line line = Line.create(point[0], point[1], nextPoint[0], nextPoint[1]);
				line.color.set(0,  1,  0,  1);
				line.draw(camera);
			}
		}
		
	}
	
}
