/*
 * Maps each of six indices to its previous and next neighbour, cyclically.
 */
package game.nick_bentley.carnivores;

public class Constants {
    public static final int[] L;
    public static final int[] R;

    static {
        L = new int[] { 5, 0, 1, 2, 3, 4 };
        R = new int[] { 1, 2, 3, 4, 5, 0 }; 
    }
    
}
