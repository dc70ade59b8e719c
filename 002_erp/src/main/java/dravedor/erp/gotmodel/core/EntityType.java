/*
 * Lists the entity kinds. stream() yields them in declaration order so callers can loop over every
 * kind.
 */
package dravedor.erp.gotmodel.core;

import java.util.stream.Stream;

/**
 * GOT实体类型，名称与实体XML根节点名称一致
 */
public enum EntityType {
	Enum,
	DataType,
	Table,
	Form,
	MenuItem,
	Menu,
	Report,
	Class;

	public static Stream<EntityType> stream() {
		return Stream.of(values());
	}
}
