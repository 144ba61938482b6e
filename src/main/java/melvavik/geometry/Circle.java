/*
 * Circle is a Point2D centre plus an int radius, which stays 0 after the no-arg constructor. Its
 * copy constructor copies both. hashCode reuses Point2D's, so the radius plays no part in it.
 */
package melvavik.geometry;

public class Circle extends Point2D
{
        private static final long serialVersionUID = 2085051590637037960L;

        private int _radius;

        public Circle()
        {
                super();
        }

        public Circle(Circle copy)
        {
                super(copy);
                _radius = copy._radius;
        }

        public Circle(Point2D center, int radius)
        {
                super(center);
                _radius = radius;
        }

        public Circle(int x, int y, int radius)
        {
                super(x, y);
                _radius = radius;
        }

        @Override
        public int hashCode()
        {
                return super.hashCode();
        }

}
