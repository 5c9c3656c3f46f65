package com.zenbetia.feature;

import com.zenbetia.exception.EcityException;

import java.util.List;

/**
 * 要素类: a table with a geometry column, its rows keyed by the OID column gid.
 */
public interface IFeatureClass {
	/** The features the filter matches, by gid; a filter geometry matches by bounding box. */
	List<Feature> search(QueryFilter filter) throws EcityException;

	Feature createFeature();

	/** Inserts the feature and returns its new OID. */
	long append(Feature feature) throws EcityException;

	/** Writes the feature's attribute values into the row of that OID. */
	void updateAtt(long oid, Feature feature) throws EcityException;
}
