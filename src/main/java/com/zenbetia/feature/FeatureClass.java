/*
 * Specialises DataClass for Feature rows: after the base constructor checks the table exists, it
 * finds the geometry column and srid, and its hooks put each searched row's envelope into the
 * feature and return the feature's geometry for insertion.
 */
package com.zenbetia.feature;

import com.zenbetia.db.ECityDb;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;
import com.zenbetia.table.DataClass;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A table whose geometry column geometry_columns lists.
 */
public class FeatureClass extends DataClass<Feature> implements IFeatureClass {
	public FeatureClass(ECityDb db, String name) throws EcityException {
		super(db, name, Feature::new);
		String sql = "select f_geometry_column, srid from geometry_columns where f_table_name = ?";
		try (PreparedStatement statement = db.getConnection().prepareStatement(sql)) {
			statement.setString(1, name);
			try (ResultSet rs = statement.executeQuery()) {
				// A table missing from geometry_columns fails here; with more than one geometry
				// column only the first row read is used.
				if (!rs.next()) {
					throw new EcityException("table " + name + " has no geometry column");
				}
				geometryColumn = rs.getString(1);
				srid = rs.getInt(2);
			}
		} catch (SQLException e) {
			throw new EcityException(e, name + ": " + e.getMessage());
		}
	}

	@Override
	protected void readGeometry(Feature feature, Envelope envelope) {
		feature.setGeometry(envelope);
	}

	@Override
	protected Geometry writeGeometry(Feature feature) {
		return feature.getGeometry();
	}

	@Override
	public Feature createFeature() {
		return new Feature();
	}

	/**
	 * Goes through update, which writes values only, so the stored geometry is left unchanged.
	 */
	@Override
	public void updateAtt(long oid, Feature feature) throws EcityException {
		update(oid, feature);
	}
}
