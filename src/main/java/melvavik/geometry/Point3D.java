/*
 * Adds a short z to Point2D and extends equality, hashing and text form to cover it. Every write
 * passes through setXYZ, which stores z and then calls setXY for x and y. The class adds 3D
 * distance and interpolation, and converts between world coordinates and a grid of 16-unit cells
 * offset by MAP_MIN_X and MAP_MIN_Y. The inherited 2D helpers it reuses keep z unchanged.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;

public class Point3D extends Point2D
{
	private static final long serialVersionUID = -196100825822551596L;
	
	/**
	 * Used by the no-arg constructor, so a fresh Point3D starts here rather than at the origin.
	 */
	public static final Point3D OUT_OF_WORLD = new Point3D(Integer.MIN_VALUE, Integer.MIN_VALUE, Short.MIN_VALUE);
	
	public static final Point3D CENTER = new Point3D(0, 0, 0);
	
	/**
	 * Public and not final, so changing these shifts every later geo2world and world2geo result.
	 */
	public static int MAP_MIN_X = -163840;
	public static int MAP_MIN_Y = -262144;

        @XmlField(propertyName = "z")
	private short _z;

	public Point3D()
	{
		this(OUT_OF_WORLD);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public Point3D(int x, int y, int z)
	{
		// Narrows the int z to short, which wraps outside -32768..32767: 40000 becomes -25536.
		this(x, y, (short) z);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public Point3D(int x, int y, short z)
	{
                setXYZ(x, y, z);
	}

	/**
	 * 
	 * @param copy
	 */
	public Point3D(Point3D copy)
	{
                setXYZ(copy.getX(), copy.getY(), copy.getZ());
	}
        
        public Point3D(Point2D src, short z)
        {
                setXYZ(src.getX(), src.getY(), z);
        }
        
        /**
         * Works like Point2D's String constructor, plus a third token for z that is parsed as an
         * int and narrowed to short; "1 2" gives z 0.
         */
        public Point3D(String xml)
        {
                final String[] splittedLine = xml.split(" ");
                final int x = splittedLine.length > 0 ? Integer.parseInt(splittedLine[0]) : 0;
                final int y = splittedLine.length > 1 ? Integer.parseInt(splittedLine[1]) : 0;
                final int z = splittedLine.length > 2 ? Integer.parseInt(splittedLine[2]) : 0;
                setXYZ(x, y, (short) z);
        }
        
        public void setXYZ(Point3D src)
        {
                setXYZ(src.getX(), src.getY(), src.getZ());
        }
        
        public void setXYZ(int x, int y, short z)
        {
                _z = z;
                setXY(x, y);
        }
        
        public final short getZ()
        {
                return _z;
        }
        
        public final void setZ(short z)
        {
                setXYZ(getX(), getY(), z);
        }
        
        /**
         * 
         * @param x
         * @param y
         * @param z
         * @return 
         */
        public double distanceTo(int x, int y, short z)
        {
                final long dx = x - getX();
                final long dy = y - getY();
                final long dz = z - getZ();
                
                return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        
        /**
         * 
         * @param point
         * @return 
         */
        public double distanceTo(Point3D point)
        {
                return distanceTo(point.getX(), point.getY(), point.getZ());
        }
        
        public Point3D getPointForDistance(int x, int y, short z, double distance)
        {
                // As in Point2D, zero returns this instance and a negative distance counts back
                // from the target. z is interpolated as well and narrowed to short.
                if(distance == 0)
                        return this;

                final double fullDistance = distanceTo(x, y, z);

                if(distance >= fullDistance)
                        return new Point3D(x, y, z);

                if(distance < 0)
                        distance += fullDistance;

                final double multiplier = distance / fullDistance;

                final double dx = x - getX();
                final double dy = y - getY();
                final double dz = z - getZ();

                return new Point3D(
                        (int) (getX() + dx * multiplier),
                        (int) (getY() + dy * multiplier),
                        (short) (getZ() + dz * multiplier));
        }

        public Point3D getPointForDistance(Point3D point, double distance)
        {
                return getPointForDistance(point.getX(), point.getY(), point.getZ(), distance);
        }
        
        @Override
        public int hashCode()
        {
                // Puts the low 16 bits of x in the high half and the low 16 bits of y in the low
                // half: (1,2,z) gives 0x00010002. z is ignored, so points that differ only in
                // height share a hash, while equals still tells them apart.
                return ((getX() << 16) & 0xFFFF0000) | (getY() & 0x0000FFFF);
        }
        
        @Override
        public boolean equals(Object obj)
        {
                // Needs a Point3D; a plain Point2D with the same x and y is not equal.
                return (obj instanceof Point3D) && (((Point3D) obj).getX() == getX()) && (((Point3D) obj).getY() == getY()) && (((Point3D) obj).getZ() == getZ());
        }
        
        public boolean equals(int x, int y, int z)
        {
                return getX() == x && getY() == y && getZ() == z;
        }
        
        public Point3D geo2world()
        {
                // Each geo cell spans 16 world units: shifting by 4 multiplies by 16, and the +8
                // lands in the middle of the cell. Geo x 0 becomes -163840 + 8 = -163832.
                final int x = (getX() << 4) + MAP_MIN_X + 8;
                final int y = (getY() << 4) + MAP_MIN_Y + 8;
                return new Point3D(x, y, getZ());
        }
        
        @Override
        public Point3D random(double min, double max)
        {
                // Reuses the 2D random offset and keeps this point's z.
                final Point2D p = super.random(min, max);
                
                return new Point3D(p.getX(), p.getY(), getZ());
        }
        
        @Override
        public String toString()
        {
                return getX() + "," + getY() + "," + getZ();
        }

        /**
         * Возвращяем расстояние в квадрате
         * @param point
         * @return 
         */

        public long distance2To(Point3D point)
        {
                return distance2To(point.getX(), point.getY(), point.getZ());
        }

        /**
         * Возвращяем расстояние в квадрате
         * @param x
         * @param y
         * @param z
         * @return 
         */

        public long distance2To(int x, int y, int z)
        {
                // Exact squared 3D distance with no square root; an offset of (1,2,2) gives 9.
                final long dx = x - getX();
                final long dy = y - getY();
                final long dz = z - getZ();

                return (dx * dx + dy * dy + dz * dz);
        }
        
        public Point3D world2geo()
        {
                // Undoes geo2world. The arithmetic shift floors, so world x from MAP_MIN_X to
                // MAP_MIN_X + 15 maps to cell 0, and -163832 maps back to 0.
                final int x = (getX() - MAP_MIN_X) >> 4;
                final int y = (getY() - MAP_MIN_Y) >> 4;
                return new Point3D(x, y, getZ());
        }
        
        public Point3D findPointOnLine(Point3D pointB, int radius)
        {
                // Works in the plane only: pointB's z is ignored and the result keeps this point's
                // z.
                return new Point3D(findPointOnLine((Point2D) pointB, radius), getZ());
        }

}
