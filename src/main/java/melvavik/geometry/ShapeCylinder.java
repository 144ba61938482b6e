/*
 * Vertical cylinder zone: the centre comes from the first loaded point, the radius from the XML
 * radius attribute, and the height range from the inherited zMin and zMax. onLoad must run before
 * the geometry methods, because it copies the centre and fills the squared radius they compare
 * against.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.utils.Rnd;

public class ShapeCylinder extends Shape
{
        @XmlField(propertyName = "radius")
	private int _radius;
	/**
	 * Has to stay in step with _radius; setRadius updates both, and onLoad calls it for a radius
	 * loaded through the field.
	 */
	private long _radiusSq;
	/**
	 * The centre, copied from the first point at load time and 0 before that; later points are
	 * ignored.
	 */
	private int _x;
	private int _y;

	public ShapeCylinder()
	{
	}

	@Override
	public boolean contains(int x, int y)
	{
		// Inclusive squared comparison: with radius 5, an offset of (3,4) counts as inside.
		return (Math.pow(_x-x, 2) + Math.pow(_y-y, 2)) <= _radiusSq;
	}

	@Override
	public int getMiddleX()
	{
		return _x;
	}

	@Override
	public int getMiddleY()
	{
		return _y;
	}

	@Override
	public boolean intersectsRectangle(int ax1, int ax2, int ay1, int ay2)
	{ 
		// ax1 and ax2 are the x bounds, ay1 and ay2 the y bounds. The result is true if the centre
		// is strictly inside, a corner is strictly within the radius, or an edge is closer than
		// the radius while the centre lies between that edge's ends.
		if (_x > ax1 && _x < ax2 && _y > ay1 && _y < ay2)
			return true;

		if (Math.pow(ax1-_x, 2) + Math.pow(ay1-_y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax1-_x, 2) + Math.pow(ay2-_y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax2-_x, 2) + Math.pow(ay1-_y, 2) < _radiusSq)
			return true;
		if (Math.pow(ax2-_x, 2) + Math.pow(ay2-_y, 2) < _radiusSq)
			return true;

		if (_x > ax1 && _x < ax2)
		{
			if (Math.abs(_y-ay2) < _radius) return true;
			if (Math.abs(_y-ay1) < _radius) return true;
		}
		if (_y > ay1 && _y < ay2)
		{
			if (Math.abs(_x-ax2) < _radius) return true;
			if (Math.abs(_x-ax1) < _radius) return true;
		}

		return false;
	}
	
	@Override
	public Point3D getRandomLocation()
	{
		final int t = Rnd.get(360);
		final int r = Rnd.get(_radius);
		
		// The location takes _zMin as its height.
		return new Point3D(_x + (int)(r * Math.sin(t)), _y + (int)(r * Math.cos(t)), _zMin);
	}

	@Override
	public double getDistanceToZone(int x, int y)
	{
		// Negative inside the zone: a centre distance of 3 with radius 5 gives -2.
		return Math.sqrt(Math.pow(_x - x, 2) + Math.pow(_y - y, 2)) - _radius;
	}

	public void setRadius(int r)
	{
		_radius = r;
		_radiusSq = (long) r * r;
	}

	@Override
	protected void onLoad()
	{
		// Throws IndexOutOfBoundsException when no point was loaded.
		_x = _points.get(0).getX();
		_y = _points.get(0).getY();
		setRadius(_radius);
	}

	@Override
	public String toString()
	{
		return "Cyl, " + _zMin + "-" + _zMax + ", center "+_x+","+_y;
	}

}
