package com.android.dx.io;

import static org.junit.Assert.*;

import com.android.dx.dex.DexOptions;
import com.android.dx.dex.file.ClassDefItem;
import com.android.dx.dex.file.DexFile;
import com.android.dx.dex.file.EncodedMethod;
import com.android.dx.rop.code.AccessFlags;
import com.android.dx.rop.cst.CstMethodRef;
import com.android.dx.rop.cst.CstNat;
import com.android.dx.rop.cst.CstString;
import com.android.dx.rop.cst.CstType;
import com.android.dx.rop.type.StdTypeList;
import com.android.dx.rop.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MethodIdTest
{
	private static byte[] dex() throws Exception
	{
		DexFile dex = new DexFile(new DexOptions());
		// Classes are added in reverse name order, so the test shows that the dex sorts them.
		for(String cls : new String[] { "Lb/Two;", "La/One;" })
		{
			CstType type = new CstType(Type.intern(cls));
			ClassDefItem def = new ClassDefItem(type, AccessFlags.ACC_PUBLIC, CstType.OBJECT, StdTypeList.EMPTY, null);
			// Two methods named go with different protos check the order by proto within one name.
			for(String[] m : new String[][] { { "run", "(IJ)V" }, { "go", "()V" }, { "go", "(Ljava/lang/String;)I" } })
			{
				CstMethodRef ref = new CstMethodRef(type, new CstNat(new CstString(m[0]), new CstString(m[1])));
				// Static native methods have no code, so the dex holds only ids.
				def.addDirectMethod(new EncodedMethod(ref, AccessFlags.ACC_STATIC | AccessFlags.ACC_NATIVE, null, StdTypeList.EMPTY));
			}
			dex.add(def);
		}
		return dex.toDex(null, false);
	}
	
	@Test
	public void ordersAndPrintsMethodIdsOfDex() throws Exception
	{
		DexBuffer buffer = new DexBuffer(dex());
		List<MethodId> ids = buffer.methodIds();
		// Two classes with three methods each.
		assertEquals(6, ids.size());
		List<String> names = new ArrayList<String>();
		for(MethodId id : ids)
			names.add(id.toString());
		// protos sort by return type first, so go(String)I comes before go()V
		assertEquals("La/One;.go(Ljava/lang/String;)", names.get(0));
		assertEquals("La/One;.go()", names.get(1));
		assertEquals("La/One;.run(IJ)", names.get(2));
		assertEquals("Lb/Two;.go(Ljava/lang/String;)", names.get(3));
		
		// Reversing and then sorting must give back the dex order, so compareTo agrees with the
		// file order.
		List<MethodId> shuffled = new ArrayList<MethodId>(ids);
		Collections.reverse(shuffled);
		Collections.sort(shuffled);
		assertEquals(names.toString(), shuffled.toString());
		
		// indexes compare unsigned
		assertTrue(new MethodId(null, 0x80000000, 0, 0).compareTo(new MethodId(null, 1, 0, 0)) > 0);
		// A MethodId without a buffer prints its three indexes, separated by spaces.
		assertEquals("3 7 12", new MethodId(null, 3, 7, 12).toString());
	}
}
