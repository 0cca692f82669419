package com.dranotec.a.collision;

import com.dranotec.engine.Body;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Shape;

import java.util.ArrayList;
import java.util.Iterator;

public class SpatialGrid
{

	private int cols;
	private int rows;
	private float cellSize;

	private ArrayList[][] cells;

	private float minX;
	private float maxX;
	private float minY;
	private float maxY;

	public DrawableObject firstBody;

	public ArrayList bodies;

	private SpatialGrid(ArrayList members, float cellSize)
	{
		this.cellSize = cellSize;

		this.minX = Float.POSITIVE_INFINITY;
		this.maxX = Float.NEGATIVE_INFINITY;

		this.minY = Float.POSITIVE_INFINITY;
		this.maxY = Float.NEGATIVE_INFINITY;

		float memberMinX;
		float memberMaxX;
		float memberMinY;
		float memberMaxY;

		DrawableObject object = null;

		Body member = null;
		Shape shape = null;

		// run through the target Bodys and setup the boundaries of the
		// entire grid

		for (Iterator it = members.iterator(); it.hasNext();)
		{

			member = (Body) it.next();

			object = (DrawableObject) member.getObject();

			if (object.needsRedraw || object.isVisible())
			{

				shape = member.getShape();
				memberMinX = shape.getMinX();
				memberMaxX = shape.getMaxX();
				memberMinY = shape.getMinY();
				memberMaxY = shape.getMaxY();

				if (memberMinX < minX)
				{
					minX = memberMinX;
				}
				if (memberMaxX > maxX)
				{
					maxX = memberMaxX;
				}

				if (memberMinY < minY)
				{
					minY = memberMinY;
				}
				if (memberMaxY > maxY)
				{
					maxY = memberMaxY;
				}
			}
		}

		// calculate the number of columns and rows that the grid needs to have
		cols = Math.max(0, (int) Math.ceil((maxX - minX) / cellSize));
		rows = Math.max(0, (int) Math.ceil((maxY - minY) / cellSize));

		this.cells = new ArrayList[rows][cols];

		// initiate the ArrayList in the cells
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				cells[row][col] = new ArrayList();
			}
		}
		// add each body

		int startCol;
		int endCol;
		int startRow;
		int endRow;

		for (Iterator it = members.iterator(); it.hasNext();)
		{

			member = (Body) it.next();

			// convert to values relative to our new grid
			shape = member.getShape();
			memberMinX = shape.getMinX() - minX;
			memberMaxX = shape.getMaxX() - minX;
			memberMinY = shape.getMinY() - minY;
			memberMaxY = shape.getMaxY() - minY;

			// record the range of columns and rows that this body occupies
			startCol = (int) Math.floor(memberMinX / cellSize);
			endCol = (int) Math.ceil(memberMaxX / cellSize);
			startRow = (int) Math.floor(memberMinY / cellSize);
			endRow = (int) Math.ceil(memberMaxY / cellSize);

			// add the body to every cell that it overlaps

			for (int col = startCol; col <= endCol; col++)
			{
				for (int row = startRow; row <= endRow; row++)
				{
					if ((col >= 0) && (row >= 0) && (col < cols) && (row < rows))
					{
						cells[row][col].add(member);
					}
				}
			}
		}
	} // end of Grid constructor

	/**
	 * An empty grid; bodies are added one by one and refresh builds the cells around them.
	 */
	public SpatialGrid(float cellSize)
	{
		this.cellSize = cellSize;
		this.bodies = new ArrayList();
		this.cells = new ArrayList[0][0];
	}

	public final boolean contains(Body body)
	{
		return bodies.contains(body);
	}

	public final void add(Body body)
	{
		bodies.add(body);
	}

	public final void remove(Body body)
	{
		bodies.remove(body);
	}

	/**
	 * Rebuilds the cells around the bodies' current shapes.
	 */
	public final void refresh()
	{
		if (bodies.isEmpty())
		{
			cols = 0;
			rows = 0;
			return;
		}
		SpatialGrid grid = new SpatialGrid(bodies, cellSize);
		cols = grid.cols;
		rows = grid.rows;
		cells = grid.cells;
		minX = grid.minX;
		maxX = grid.maxX;
		minY = grid.minY;
		maxY = grid.maxY;
	}

	/**
	 * @return the number of columns in this grid
	 */
	public final int getCols()
	{
		return cols;
	}

	/**
	 * @return the number of rows in this grid
	 */
	public final int getRows()
	{
		return rows;
	}

	/**
	 * @return the size of each cell of this grid
	 */
	public final float getCellSize()
	{
		return cellSize;
	}

	/**
	 * Return an ArrayList of Bodys contained in the cell indicated
	 * @param col The column of the cell to return
	 * @param row The row of the cell to return
	 * @return The cell indicated
	 */
	public final ArrayList getCell(int col, int row)
	{
		return cells[row][col];
	}

	/**
	 * @return The grid's x-position in global coordinates
	 */
	public final float getMinX()
	{
		return minX;
	}
	
	/**
	 * @return The grid's maximum x-position in global coordinates
	 */
	public final float getMaxX()
	{
		return maxX;
	}
	
	/**
	 * @return The grid's y-position in global coordinates
	 */
	public final float getMinY()
	{
		return minY;
	}
	
	public final float getMaxY()
	{
		return maxY;
	}

	private SpatialGrid(DrawableObject object)
	{
		new ArrayList();
	}

}
