/*
 * Builds Perforce MapTables that map depot paths onto themselves, either from protection entries
 * filtered by a required permission or from an index filter's entries. Entry types become map
 * flags, and protections are kept only when their mode reaches the requested level, with
 * exclusions always kept.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.search.model.IndexFilterModel;

import java.util.ArrayList;
import java.util.List;

public class MapTableBuilder {
	/**
	 * Each kept entry is inserted in input order with its left path on both sides.
	 */
	public static MapTable buildMapTable(List<IProtectionEntry> protects, Permission level) {
		MapTable mapTable = new MapTable();
		for (IProtectionEntry entry : filterProtects(protects, level)) {
			String lhs = entry.getLeft();
			MapFlag flag = parseMapFlag(entry.getType());
			mapTable.insert(lhs, lhs, flag);
		}
		return mapTable;
	}

	public static MapTable buildFilteredMapTable(IndexFilterModel model) {
		MapTable mapTable = new MapTable();
		// A null model yields an empty table.
		if (model == null) return mapTable;
		for (MapEntry entry : model.getFilters()) {
			String lhs = entry.getLeft();
			MapFlag flag = parseMapFlag(entry.getType());
			mapTable.insert(lhs, lhs, flag);
		}
		return mapTable;
	}

	private static MapFlag parseMapFlag(IMapEntry.EntryType type) {
		return switch (type) {
			case INCLUDE -> MapFlag.MfMap;
			case EXCLUDE -> MapFlag.MfUnmap;
			case OVERLAY -> MapFlag.MfRemap;
			case DITTO -> MapFlag.MfAndmap;
		};
	}

	public enum Permission {
		/**
		 * Codes order the permissions for the at-least comparison in hasReadLevel.
		 */
		NONE(0), LIST(1), READ(2), BRANCH(4), OPEN(8), WRITE(16), REVIEW(32), ADMIN(128), SUPER(64), OWNER(256);

		private final int code;

		Permission(int code) { this.code = code; }
		public int getCode() { return code; }

		/**
		 * Case-insensitive name match; unknown names fall back to NONE.
		 */
		public static MapTableBuilder.Permission parse(String item) {
			for (MapTableBuilder.Permission p : values()) {
				if (p.name().equalsIgnoreCase(item)) return p;
			}
			return MapTableBuilder.Permission.NONE;
		}
	}

	private static List<IProtectionEntry> filterProtects(List<IProtectionEntry> protects, MapTableBuilder.Permission level) {
		List<IProtectionEntry> list = new ArrayList<>();
		if (protects == null) return list;
		for (IProtectionEntry entry : protects) {
			// Exclusions are kept whatever their mode so they still remove paths from the table.
			if (IMapEntry.EntryType.EXCLUDE == entry.getType()) {
				list.add(entry);
				continue;
			}
			String mode = entry.getMode();
			if (hasReadLevel(mode, level)) list.add(entry);
		}
		return list;
	}

	private static boolean hasReadLevel(String mode, MapTableBuilder.Permission level) {
		// Modes starting with = grant exactly one right, so they match only that level, e.g. =read
		// for READ. Other modes compare codes: write (16) passes READ (2), list (1) does not.
		if (mode.startsWith("=")) {
			return mode.equalsIgnoreCase("=" + level.name());
		} else {
			MapTableBuilder.Permission permission = MapTableBuilder.Permission.parse(mode);
			return permission.getCode() >= level.getCode();
		}
	}
}
