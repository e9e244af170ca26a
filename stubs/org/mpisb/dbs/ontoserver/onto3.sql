-- Tables of the ontology stand-in (stubs/org/mpisb/dbs/ontoserver/db/DatabaseBackedOntology.java),
-- in place of the ontology server's own database: the database onto3, which the stand-in reads as
-- the Oracle user onto3. stubs/start-db.sh loads this file on a new data directory.
SET sql_mode = 'ORACLE';

CREATE DATABASE onto3;
-- A concept and its part of speech (n, v, a, ...).
CREATE TABLE onto3.concepts (id NUMBER, pos VARCHAR2(10));
-- The names of a concept, in order.
CREATE TABLE onto3.concept_names (concept NUMBER, seq NUMBER, name VARCHAR2(200));
-- A relation of a type from concept source to concept target, with its similarity (0 to 1).
CREATE TABLE onto3.relations (source NUMBER, target NUMBER, type NUMBER, similarity NUMBER);
