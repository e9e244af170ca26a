/*
 * Stand-in for the ontology server's relation between two concepts (org.mpisb.dbs.ontoserver),
 * which cannot be had here: the part of a RelatedConcept that callers read.
 */
package org.mpisb.dbs.ontoserver;

/**
 * How a related concept is reached: the similarity of the relation path to it.
 */
public class Relation {

	/** The similarity of the related concept to the one asked for, from 0 to 1. */
	public double similarity;

	/**
	 * A relation of the given similarity.
	 */
	public Relation(double similarity) {
		this.similarity = similarity;
	}
}
