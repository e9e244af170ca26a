package topk.scoring;

/**
 * Abstraction of score function s, which asks for
 * a scored document d to score a query term.
 */

public interface ScoreFunction {				
	
}
