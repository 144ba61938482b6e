/*
 * Checks the geometry classes both when they are built from XML and when they are plain values.
 * Zones is an XMLFile: its two annotated fields are filled from the rect and spawn nodes, and
 * createNew turns each cylinder node into a ShapeCylinder, which addObject collects in _shapes.
 * load parses one fixed document into a fresh Zones. The other tests call the Point2D, Point3D and
 * Shape methods directly, using numbers that are easy to work out by hand, some of them large
 * enough to overflow an int when squared.
 */
package melvavik.geometry;

import static org.junit.Assert.*;

import melvavik.annotations.XmlField;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.NamedNodeMap;

public class GeometryTest
{
	public static class Zones extends XMLFile
	{
		@XmlField(nodeName = "rect")
		Rect _rect = new Rect();
		@XmlField(nodeName = "spawn")
		Point3D _spawn = new Point3D();
		List<Shape> _shapes = new ArrayList<Shape>();
		
		@Override
		public void addObject(XMLObject obj)
		{
			_shapes.add((Shape) obj);
		}
		
		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attrs)
		{
			// Only cylinder nodes become shape objects.
			return nodeName.equals("cylinder") ? new ShapeCylinder() : null;
		}
	}
	
	private static Zones load()
	{
		// The cylinder is centred on 100,200 with radius 5, spans z from -10 to 10, and is an
		// exclusion zone. The rect is 10 by 5 at the origin, and the spawn point has negative
		// coordinates.
		String xml = "<list><cylinder zMin='-10' zMax='10' radius='5' exclude='true'><point x='100' y='200'/></cylinder>"
			+ "<rect x='0' y='0' w='10' h='5'/><spawn x='-7' y='8' z='-300'/></list>";
		Zones z = new Zones();
		z.parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return z;
	}
	
	@Test
	public void cylinderFromXmlAnswersContainmentAndRandomPoints()
	{
		Shape c = load()._shapes.get(0);
		assertTrue(c.isOk());
		assertTrue(c.isExclude());
		assertEquals(100, c.getMiddleX());
		// Expected to be 100, not 95, so for a cylinder it gives the centre rather than the left
		// edge.
		assertEquals(100, c.getMinX());
		assertTrue(c.contains(100, 200, 0));
		// An offset of 3,4 is exactly the radius 5, and z 10 is zMax, so both edges count as
		// inside. An offset of 4,4 is about 5.66, which is outside.
		assertTrue(c.contains(103, 204, 10));
		assertFalse(c.contains(104, 204, 0));
		assertFalse(c.contains(100, 200, 11));
		// 110,200 is 10 from the centre, which is 5 beyond the edge.
		assertEquals(5.0, c.getDistanceToZone(110, 200), 1e-9);
		// A rectangle starting at x 104 comes within 4 of the centre and overlaps; one starting at
		// 106 stays 6 away.
		assertTrue(c.intersectsRectangle(104, 120, 195, 205));
		assertFalse(c.intersectsRectangle(106, 120, 195, 205));
		for(int i = 0; i < 50; i++)
		{
			Point3D p = c.getRandomLocation();
			// Random locations lie on the floor, zMin -10, and inside the circle.
			assertEquals(-10, p.getZ());
			assertTrue(c.contains(p));
		}
	}
	
	@Test
	public void rectAndPointsFromXml()
	{
		Zones z = load();
		// The corners 0,0 and 10,5 are both inside, so the bounds are inclusive; x 11 is past the
		// width.
		assertTrue(z._rect.isInside(10, 5));
		assertTrue(z._rect.isInside(new Point2D(0, 0)));
		assertFalse(z._rect.isInside(11, 5));
		assertEquals(-7, z._spawn.getX());
		assertEquals(8, z._spawn.getY());
		assertEquals(-300, z._spawn.getZ());
	}
	
	@Test
	public void pointDistancesAnglesAndRandomPoints()
	{
		Point2D o = new Point2D(0, 0);
		assertEquals(5.0, o.distanceTo(3, 4), 1e-9);
		assertEquals(25.0, o.squareDistanceTo(3, 4), 1e-9);
		// 2,2 is about 2.83 from the origin, within 3; 3,3 is about 4.24.
		assertTrue(o.isInRadius(2, 2, 3));
		assertFalse(o.isInRadius(3, 3, 3));
		assertEquals(90, o.calculateAngleFrom(1, 0));
		assertEquals(new Point2D(90, 0), o.getPointForDistance(100, 0, -10));
		// Asking for 80 toward a point only 50 away returns that point unchanged.
		assertEquals(new Point2D(30, 40), o.getPointForDistance(new Point2D(30, 40), 80));
		for(int i = 0; i < 50; i++)
		{
			// Each axis moves between 2 and 5 away from 10, in either direction.
			Point2D r = new Point2D(10, 10).random(2, 5);
			int dx = Math.abs(r.getX() - 10), dy = Math.abs(r.getY() - 10);
			assertTrue(r.toString(), dx >= 2 && dx <= 5 && dy >= 2 && dy <= 5);
		}
		
		Point3D p = new Point3D(1, 2, 3);
		// 1+4+9 gives 14; distanceTo returns its square root and distance2To returns 14 itself.
		assertEquals(Math.sqrt(14), p.distanceTo(new Point3D(0, 0, 0)), 1e-9);
		assertEquals(14, p.distance2To(0, 0, 0));
		assertTrue(new Point3D("5 6 7").geo2world().world2geo().equals(5, 6, 7));
		// 16384 is a quarter of 65536, so it maps to 90 degrees.
		assertEquals(90, Point2D.convertHeadingToDegree(16384));
	}
	
	@Test
	public void farPointsAndPointAwayInEachQuadrant()
	{
		Point2D o = new Point2D(0, 0);
		// 50000 squared is 2.5e9, above Integer.MAX_VALUE, so these checks fail if squares are
		// computed in int.
		assertEquals(50000.0, o.distanceTo(50000, 0), 1e-9);
		assertEquals(2.5e9, o.squareDistanceTo(0, -50000), 1e-3);
		assertTrue(o.isInRadius(new Point2D(50000, 0), 50000));
		// The points are 60000 apart; the square, 3.6e9, is why distance2To must return a long.
		assertEquals(60000.0, new Point3D(-163840, 0, 0).distanceTo(-103840, 0, (short) 0), 1e-9);
		assertEquals(3600000000L, new Point3D(0, 0, 0).distance2To(0, 60000, 0));
		ShapeCylinder c = new ShapeCylinder();
		c.setRadius(50000);
		assertTrue(c.contains(0, 0));
		assertFalse(c.contains(50001, 0));
		
		// With targets in the negative quadrant, the points come out on the opposite side, printed
		// as x:y.
		assertEquals("1:10", o.findPointOnLine(new Point2D(-1, -10), 10).toString());
		assertEquals("10:1", o.findPointOnLine(new Point2D(-10, -1), 10).toString());
	}
	
	@Test
	public void segmentsIntersectOnlyWhereTheyCross()
	{
		// The diagonals of a 10 by 10 square cross at 5,5; the second pair of segments lies apart.
		assertTrue(Shape.lineSegmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
		assertFalse(Shape.lineSegmentsIntersect(0, 0, 1, 1, 100, 0, 200, 50));
	}
}
