/*
 * Checks that ObjectContainer.newLayeredInstance, backed by LayeredObjectFactoryImpl, builds a
 * DravedorClass subclass as an instance of a generated subclass that still runs the inherited
 * method (3 doubled gives 6). It also checks that a class outside that hierarchy, String, is
 * refused with IllegalArgumentException.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.gotmodel.cls.DravedorClass;

import org.junit.jupiter.api.Test;

class LayeredObjectFactoryImplTest {

	public static class Calc extends DravedorClass {
		public int twice(int value) {
			return value * 2;
		}
	}

	@Test
	void classEntityIsBuiltAsInterceptedSubclassAndOtherClassesAreRefused() {
		ObjectContainer.registerInstance(LayeredObjectFactory.class, new LayeredObjectFactoryImpl());

		Calc calc = ObjectContainer.newLayeredInstance(Calc.class);
		assertNotSame(Calc.class, calc.getClass());
		assertEquals(6, calc.twice(3));
		assertThrows(IllegalArgumentException.class, () -> ObjectContainer.newLayeredInstance(String.class));
	}
}
