/*
 * Stand-in for the ontology server's concept (org.mpisb.dbs.ontoserver.Concept), which cannot be
 * had here. DatabaseBackedOntology fills it from its own tables in the database onto3.
 */
package org.mpisb.dbs.ontoserver;

/**
 * A concept of the ontology: its id and all its names.
 */
public class Concept {

	/** The concept's id (onto3.concepts.id). */
	public int conceptId;

	/** All the concept's names, in the order of onto3.concept_names.seq. */
	public String[] descriptors;

	/**
	 * A concept with the given id and names.
	 */
	public Concept(int conceptId, String[] descriptors) {
		this.conceptId = conceptId;
		this.descriptors = descriptors;
	}
}
