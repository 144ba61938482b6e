/*
 * Axis-aligned integer rectangle stored as left, top, width and height, bound to the XML
 * attributes x, y, w and h. Right and bottom are computed on each call as left+width and
 * top+height. The setters return this, so calls can be chained.
 */
package melvavik.geometry;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLObject;

public class Rect extends XMLObject
{
        @XmlField(propertyName = "x")
        private int _left;
        
        @XmlField(propertyName = "y")
        private int _top;
        
        @XmlField(propertyName = "w")
        private int _width;
        
        @XmlField(propertyName = "h")
        private int _height;
        
        public Rect()
        {
                
        }
        
        public Rect(int left, int top, int width, int height)
        {
                _left = left;
                _top = top;
                _width = width;
                _height = height;
        }
        
        public Rect setX(int left)
        {
                _left = left;
                return this;
        }
        
        public Rect setY(int top)
        {
                _top = top;
                return this;
        }
        
        public Rect setWidth(int width)
        {
                _width = width;
                return this;
        }
        
        public Rect setHeight(int height)
        {
                _height = height;
                return this;
        }
        
        public boolean isInside(Point2D point)
        {
                return isInside(point.getX(), point.getY());
        }
        
        public boolean isInside(int x, int y)
        {
                // Both edges are inclusive, so left 0 with width 10 accepts x from 0 to 10, eleven
                // columns. A negative width or height accepts nothing on that axis.
                return x >= _left && x <= getRight() && y >= _top && y <= getBottom();
        }
        
        public int getLeft()
        {
                return _left;
        }
        
        public int getTop()
        {
                return _top;
        }
        
        public int getWidth()
        {
                return _width;
        }
        
        public int getHeight()
        {
                return _height;
        }
        
        public int getRight()
        {
                return _left + _width;
        }
        
        public int getBottom()
        {
                return _top + _height;
        }
        
        @Override
        public String toString()
        {
                // Prints "left,top:right,bottom", so Rect(1, 2, 3, 4) gives "1,2:4,6".
                return _left + "," + _top + ":" + getRight() + "," + getBottom();
        }
}
