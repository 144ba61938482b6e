/*
 * Integer 2D point that can also be read from XML: x and y are tagged for XML binding, and a
 * String constructor parses "x y" text. Every copying constructor and every mutator writes through
 * setXY(int, int), which subclasses may override. The distance, radius, angle, heading,
 * interpolation, random-offset and push-away helpers all return values or new points and leave
 * this one unchanged. The one exception is getPointForDistance, which returns this same instance
 * for a zero distance.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;
import melvavik.utils.Rnd;

import java.io.Serializable;

public class Point2D extends XMLObject implements Serializable
{
        private static final long serialVersionUID = -901859914286104044L;
        
        @XmlField(propertyName = "x")
        private int _x;
        
        @XmlField(propertyName = "y")
        private int _y;
        
        /**
         * Leaves both coordinates at 0 until something sets them.
         */
        public Point2D()
        {
                
        }
        
        public Point2D(int x, int y)
        {
                setXY(x, y);
        }
        
        public Point2D(Point2D src)
        {
                setXY(src.getX(), src.getY());
        }
        
        /**
         * Splits on single spaces and parses only the first two tokens, so "10 -5" gives (10,-5)
         * and "7" gives (7,0). An empty string still yields one empty token, so parseInt throws
         * NumberFormatException, as it also does for a doubled space or a non-numeric token.
         */
        public Point2D(String xml)
        {
                final String[] splittedLine = xml.split(" ");
                final int x = splittedLine.length > 0 ? Integer.parseInt(splittedLine[0]) : 0;
                final int y = splittedLine.length > 1 ? Integer.parseInt(splittedLine[1]) : 0;
                setXY(x, y);
        }
        
        public final void setXY(Point2D src)
        {
                setXY(src.getX(), src.getY());
        }
        
        /**
         * The only place either field is written: setX, setY, setXY(Point2D) and the non-default
         * constructors all call it, so an override here sees every change.
         */
        public void setXY(int x, int y)
        {
                _x = x;
        	_y = y;
        }
        
        public final int getX()
        {
                return _x;
        }
        
        public final void setX(int x)
        {
        	setXY(x, getY());
        }
        
        public final void setY(int y)
        {
        	setXY(getX(), y);
        }
        
        public final int getY()
        {
                return _y;
        }
        
        /**
         * Получить расстояние
         * @param x
         * @param y
         * @return 
         */
        public double distanceTo(int x, int y)
        {
                // Euclidean distance, e.g. from (0,0) to (3,4) gives sqrt(9 + 16) = 5.0.
                final long dx = x - getX();
                final long dy = y - getY();
                
                return Math.sqrt(dx * dx + dy * dy);
        }
        
        /**
         * Получить расстояние
         * @param point
         * @return 
         */
        public double distanceTo(Point2D point)
        {
                return distanceTo(point.getX(), point.getY());
        }
        
        /**
         * Получить "квадрат" расстояния
         * @param x
         * @param y
         * @return 
         */
        public double squareDistanceTo(int x, int y)
        {
                // Same sum as distanceTo but with no square root, so an offset of (3,4) gives
                // 25.0; it still orders distances the same way.
                final long dx = x - getX();
                final long dy = y - getY();
                
                return dx * dx + dy * dy;
        }
        
        /**
         * Находится ли точка в радиусе
         * @param x
         * @param y
         * @param radius
         * @return 
         */
        public boolean isInRadius(int x, int y, int radius)
        {
                // Compares squared values, so the boundary counts as inside: an offset of (3,4)
                // with radius 5 gives 25 <= 25, true. The radius is widened to long before it is
                // squared.
                final long dx = x - getX();
                final long dy = y - getY();
                return dx * dx + dy * dy <= (long) radius * radius;
        }
        
        /**
         * Находится ли точка в радиусе
         * @param point
         * @param radius
         * @return 
         */
        public boolean isInRadius(Point2D point, int radius)
        {
                return isInRadius(point.getX(), point.getY(), radius);
        }
        
        public final int calculateAngleFrom(int x, int y)
        {
                // atan2 gets the x offset first, so 0 degrees points toward +y and 90 toward +x: a
                // point at (getX()+1, getY()) gives 90, and one at (getX()-1, getY()) gives -90.
                final double degrees = Math.toDegrees(Math.atan2(x - getX(), y - getY()));
                
                // Negative angles are shifted into 0..360 and the cast truncates, so -90 becomes
                // 270 and results run from 0 to 359.
                return (int) (degrees < 0.0d ? degrees + 360d : degrees);
        }
        
        public int calculateAngleFrom(Point2D point)
        {
                return calculateAngleFrom(point.getX(), point.getY());
        }
        
        @Override
        public int hashCode()
        {
                return getY() ^ (getY() >>> 32);
        }
        
        @Override
        public boolean equals(Object obj)
        {
                return (obj instanceof Point2D) && (((Point2D) obj)._x == this._x) && (((Point2D) obj)._y == this._y);
        }
        
        /**
         * Перерасчет heading в градусы
         * @param heading
         * @return 
         */
        public static final int convertHeadingToDegree(int heading)
	{
		// Truncates toward zero; 360 times this factor is about 65536, so heading 16384 gives 90
		// and heading 65535 gives 359.
		return (int) (heading / 182.044444444);
	}
        
        /**
         * Перерасчет градусов 360-1 в heading
         * @param degree
         * @return 
         */
	public static final int convertDegreeToHeading(float degree)
	{
		// Scales the other way with truncation toward zero, e.g. 1.0 gives 182; a negative degree
		// gives a negative heading.
		return (int) (degree * 182.044444444);
	}

	public int calcHeadingTo(int x, int y)
	{
                // Offsets run from the target to this point and are both negated inside atan2, so
                // the angle is that of the vector from this point to (x, y).
                final double dx = getX() - x;
                final double dy = getY() - y;

                // Dividing both arguments by the same length leaves atan2's angle unchanged; when
                // the target equals this point the length is 0, both become NaN and the cast below
                // yields 0.
                double heading = Math.atan2(-(dy / Math.sqrt(dx * dx + dy * dy)), -(dx/ Math.sqrt(dx * dx + dy * dy)));
                // Radians to heading units: pi times 10430.378 is about 32768, so +x gives 0, +y
                // about 16384, and results lie between about -32768 and 32768.
                heading *= 10430.378;

                return (int) heading;
        }

        public int calcHeadingTo(Point2D point)
        {
                return calcHeadingTo(point.getX(), point.getY());
        }
        
        public Point2D getPointForDistance(int x, int y, double distance)
        {
                // Returns this instance itself, so a caller that changes the result changes this
                // point.
                if(distance == 0)
                        return this;

                final double fullDistance = distanceTo(x, y);

                // Reaching or passing the target, or a target equal to this point, gives a new
                // point at the target.
                if(distance >= fullDistance || fullDistance == 0)
                        return new Point2D(x, y);

                // A negative distance counts back from the target: with a full distance of 10, -2
                // becomes 8. Below minus the full distance the value stays negative and the result
                // lies behind this point.
                if(distance < 0)
                        distance += fullDistance;

                final double multiplier = distance / fullDistance;

                final double dx = x - getX();
                final double dy = y - getY();

                // Moves that fraction along each axis and truncates: from (0,0) toward (10,5),
                // distance 5.59 of 11.18 gives multiplier 0.5 and the point (5,2).
                return new Point2D((int) (getX() + dx * multiplier), (int) (getY() + dy * multiplier));
        }
        
        public Point2D getPointForDistance(Point2D point, double distance)
        {
                return getPointForDistance(point.getX(), point.getY(), distance);
        }
        
        public Point2D random(double min, double max)
        {
                // The bounds are truncated to int. Each axis gets its own Rnd.get(mn, mx) draw and
                // its own sign flip when Rnd.chance(50) holds, so the offset can land in any
                // quadrant around this point.
                final int mn = (int) min;
                final int mx = (int) max;

                int x = Rnd.get(mn, mx);
                int y = Rnd.get(mn, mx);

                x = Rnd.chance(50) ? x * -1 : x;
                y = Rnd.chance(50) ? y * -1 : y;

                return new Point2D(getX() + x, getY() + y);
        }
        
        /**
         * Builds a step pointing away from pointB. It is scaled so its larger axis is 1 and the
         * other axis is the ratio of the offsets, then it is multiplied by radius and added to
         * this point.
         */
        public Point2D findPointOnLine(Point2D pointB, int radius)
        {
                float rx = pointB.getX() - getX();
                float ry = pointB.getY() - getY();

                // A purely vertical offset gives a step of 1 along y, away from pointB. A pointB
                // equal to this point also takes this branch and gives (getX(), getY() + radius).
                if (rx == 0)
                {
                        if (ry > 0)
                                ry = -1;
                        else
                                ry = 1;
                        rx = 0;
                        }
                else if (ry == 0)
                {
                        if (rx > 0)
                                rx = -1;
                        else
                                rx = 1;
                        ry = 0;
                        }
                else if (rx > 0 && ry > 0)
                {
                        // pointB at offset (10,5) with radius 100 gives coeff -0.5 and the step
                        // (-1, -0.5), so the result is this point plus (-100, -50).
                        if (rx > ry)
                        {
                                final float coeff = ry * -1 / rx;
                                rx = -1;
                                ry = coeff;
                        }
                        else
                        {
                                final float coeff = rx * -1 / ry;
                                ry = -1;
                                rx = coeff;
                        }
                }
                else if (rx > 0 && ry < 0)
                {
                        if (rx > ry * (-1))
                        {
                                final float coeff = ry / rx * -1;
                                rx = -1;
                                ry = coeff;
                        }
                        else
                        {
                                final float coeff = rx / ry;
                                rx = coeff;
                                ry = 1;
                        }
                }
                else if (rx < 0 && ry > 0)
                {
                        if (-1 * rx > ry)
                        {
                                final float coeff = ry / rx;
                                rx = 1;
                                ry = coeff;
                        }
                        else
                        {
                                final float coeff = rx / ry * -1;
                                ry = -1;
                                rx = coeff;
                        }
                }
                else if (rx < 0 && ry < 0)
                {
                        if (rx < ry)
                        {
                                final float coeff = ry / rx;
                                rx = 1;
                                ry = coeff;
                        }
                        else
                        {
                                final float coeff = rx / ry;
                                ry = 1;
                                rx = coeff;
                        }
                }
                else if (rx == 0 && ry == 0)
                {
                        ry = -1;
                        rx = -1;
                }

                // The step is scaled on its larger axis, not by its length, so the result is
                // radius away along that axis and up to radius times sqrt(2) away on a diagonal.
                return new Point2D((int) (getX() + rx * radius), (int) (getY() + ry * radius));
        }
        
        @Override
        public String toString()
        {
                // Formats as "x:y", e.g. "10:-5".
                return getX() + ":" + getY();
        }
}
