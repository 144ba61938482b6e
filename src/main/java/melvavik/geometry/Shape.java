package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLList;
import melvavik.data.xml.base.XMLObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

/**
 * Its points come from "point" child elements; the x, y bounds build up as each one is added.
 */
public abstract class Shape extends XMLList
{
        protected List<Point2D> _points = new ArrayList<>();
        @XmlField(propertyName = "zMin")
        protected int _zMin = Integer.MAX_VALUE;
        @XmlField(propertyName = "zMax")
        protected int _zMax = Integer.MIN_VALUE;
        @XmlField(propertyName = "exclude")
        protected boolean _exclude = false;
	/**
	 * The bounds start reversed so the first added point sets them; with no points they stay
	 * reversed.
	 */
	private int _XMin = Integer.MAX_VALUE;
	private int _YMin = Integer.MAX_VALUE;
	private int _XMax = Integer.MIN_VALUE;
	private int _YMax = Integer.MIN_VALUE;

	public boolean isExclude()
	{
		return _exclude;
	}

	/**
	 * Maximum Z coordinate
	 * @return
	 */

	public int getMaxZ()
	{
		return _zMax;
	}

	/**
	 * Minimum Z coordinate
	 * @return
	 */

	public int getMinZ()
	{
		return _zMin;
	}

	/**
	 * Checks whenever coordinates are inside territory
	 * @param point
	 * @return True if coordinates are inside territory
	 */

	public boolean contains(Point3D point)
	{
		return contains(point.getX(), point.getY(), point.getZ());
	}

	/**
	 * Checks whenever coordinates are inside territory
	 * @param x
	 * @param y
	 * @param z
	 * @return True if coordinates are inside territory
	 */
	public boolean contains(int x, int y, int z)
	{
		// The z test runs first and is inclusive at both ends, and the 2D check only runs when it
		// passes.
		return (z >= _zMin && z <= _zMax)	&& contains(x, y);
	}

	/**
	 * Checks whenever coordinates are inside territory
	 * @param x
	 * @param y
	 * @return True if coordinates are inside territory in 2d
	 */

	public abstract boolean contains(int x, int y);
	public abstract int getMiddleX();
	public abstract int getMiddleY();
	public abstract boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2);
	public abstract double getDistanceToZone(int x, int y);
	public abstract Point3D getRandomLocation();

	public int getMinX()
	{
		return _XMin;
	}

	public int getMinY()
	{
		return _YMin;
	}

	public int getMaxX()
	{
		return _XMax;
	}

	public int getMaxY()
	{
		return _YMax;
	}

        @Override
	protected XMLObject createNew(String elementName, NamedNodeMap attributesMap)
	{
		if (elementName.equals("point"))
			return new Point2D();
		// Any other element name gives null.
		return null;
	}

        @Override
	public void addObject(XMLObject object)
	{
		// The cast assumes createNew only ever makes Point2D objects.
		final Point2D point = (Point2D) object;
		_XMin = Math.min(_XMin, point.getX());
		_YMin = Math.min(_YMin, point.getY());
		_XMax = Math.max(_XMax, point.getX());
		_YMax = Math.max(_YMax, point.getY());
		_points.add(point);
	}

	protected static boolean lineSegmentsIntersect(int Ax, int Ay, int Bx, int By, int Cx, int Cy, int Dx, int Dy)
	{
		// Lines AB and CD are not parallel, by the cross product of their directions, and the end
		// points of each segment lie on opposite sides of (or on) the other's line.
		final long abC = (long) (Bx-Ax) * (Cy-Ay) - (long) (By-Ay) * (Cx-Ax);
		final long abD = (long) (Bx-Ax) * (Dy-Ay) - (long) (By-Ay) * (Dx-Ax);
		final long cdA = (long) (Dx-Cx) * (Ay-Cy) - (long) (Dy-Cy) * (Ax-Cx);
		final long cdB = (long) (Dx-Cx) * (By-Cy) - (long) (Dy-Cy) * (Bx-Cx);
		return (Ax-Bx) * (Cy-Dy) - (Ay-By) * (Cx-Dx) != 0 && Long.signum(abC) * Long.signum(abD) <= 0
			&& Long.signum(cdA) * Long.signum(cdB) <= 0;
	}

	public boolean isOk()
	{
		return !_points.isEmpty();
	}
	
}
