package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.belraria.oasis.util.SQLiteJSONHelper;

public class RelationshipBase {
	String name;
	int side;
	int options;
	RelationshipBase.Info info;
	Field getField() {
		throw new UnsupportedOperationException();
	}
	Field getParentField() {
		throw new UnsupportedOperationException();
	}
	int getDependentOption() {
		throw new UnsupportedOperationException();
	}
	boolean isDependentDestroy() {
		throw new UnsupportedOperationException();
	}
	boolean isHasSide() {
		throw new UnsupportedOperationException();
	}
	ClassInfo getParentClassInfo() {
		throw new UnsupportedOperationException();
	}
	ClassInfo getAssociateClassInfo() {
		throw new UnsupportedOperationException();
	}
	Class<? extends ActiveRecordBase> getAssociateType() {
		throw new UnsupportedOperationException();
	}
	String getJoinTableForeignKeyName() {
		throw new UnsupportedOperationException();
	}
	String getJoinTableAssociateForeignKeyName() {
		throw new UnsupportedOperationException();
	}
	Association.To<?> getAssociation(ActiveRecordBase record) throws ActiveRecordException {
		throw new UnsupportedOperationException();
	}

	static class Info {
		int type;
		RelationshipBase.Info.Side left;
		RelationshipBase.Info.Side right;
		JoinTable getJoinTable() {
			throw new UnsupportedOperationException();
		}
		String getForeignKeyName() {
			throw new UnsupportedOperationException();
		}
		Field getLeftField(ActiveRecordBase record) {
			throw new UnsupportedOperationException();
		}
		Field getRightField(ActiveRecordBase record) {
			throw new UnsupportedOperationException();
		}
		ClassInfo getLeftClassInfo() {
			throw new UnsupportedOperationException();
		}
		ClassInfo getRightClassInfo() {
			throw new UnsupportedOperationException();
		}

		static class Side {
			RelationshipBase relationship;
		}
	}
}
