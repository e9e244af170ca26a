/*
 * Stand-in for the ontology server's related concept (org.mpisb.dbs.ontoserver.RelatedConcept),
 * which cannot be had here: a concept together with the relation that leads to it.
 */
package org.mpisb.dbs.ontoserver;

/**
 * A concept found through the relations of another one.
 */
public class RelatedConcept {

	/** The related concept. */
	public Concept concept;

	/** The relation that leads to it. */
	public Relation relation;

	/**
	 * The concept reached through the given relation.
	 */
	public RelatedConcept(Concept concept, Relation relation) {
		this.concept = concept;
		this.relation = relation;
	}
}
