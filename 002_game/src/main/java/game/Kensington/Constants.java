/*
 * Fixed board geometry for the game, with every cell named by a letter and a digit. The board is
 * described as 24 triangles of three cells, 30 squares of four and 7 hexagons of six. KBoard uses
 * each hexagon's six names, in order, as the corners of a filled polygon. It colours that polygon
 * by the entry at the same index in HEX_OWNERS, so the two hexagon tables must stay the same
 * length and in step.
 */
package game.Kensington;

/**
 * Only static tables live here. The shown code reads HEXAGONS, HEX_OWNERS, RED and BLUE.
 */
public class Constants {
    
    // players
    public static final int RED = 1;
    /**
     * RED and BLUE are the case labels that KBoard switches on. They also match indices 1 and 2 of
     * the colour table in KPieceSkin, so changing these values changes the colour each player is
     * drawn in.
     */
    public static final int BLUE = 2;
    
    // geometry of the board
    
    // 24 triangles
    public static final String[][] TRIANGLES = {
        { "a1", "a2", "a3" }, { "b1", "b2", "b3" }, { "c1", "c2", "c3" }, { "d1", "d2", "d3" },
        { "e1", "e2", "e3" }, { "f1", "f2", "f3" }, { "g1", "g2", "g3" }, { "h1", "h2", "h3" },
        { "i1", "i2", "i3" }, { "j1", "j2", "j3" }, { "k1", "k2", "k3" }, { "l1", "l2", "l3" },
        { "m1", "m2", "m3" }, { "n1", "n2", "n3" }, { "o1", "o2", "o3" }, { "p1", "p2", "p3" },
        { "q1", "q2", "q3" }, { "r1", "r2", "r3" }, { "s1", "s2", "s3" }, { "t1", "t2", "t3" },
        { "u1", "u2", "u3" }, { "v1", "v2", "v3" }, { "w1", "w2", "w3" }, { "x1", "x2", "x3" }
    };
    
    // 30 squares
    public static final String[][] SQUARES = {
        { "a1", "a3", "c2", "c1" }, { "a2", "d1", "d3", "a3" }, { "b1", "b3", "d2", "d1" }, { "b2", "e1", "e3", "b3" },
        { "c3", "c2", "f2", "f1" }, { "d3", "d2", "g2", "g1" }, { "e3", "e2", "h2", "h1" }, { "f1", "f3", "i2", "i1" },
        { "f2", "j1", "j3", "f3" }, { "g1", "g3", "j2", "j1" }, { "g2", "k1", "k3", "g3" }, { "h1", "h3", "k2", "k1" },
        { "h2", "l1", "l3", "h3" }, { "i3", "i2", "m2", "m1" }, { "j3", "j2", "n2", "n1" }, { "k3", "k2", "o2", "o1" },
        { "l3", "l2", "p2", "p1" }, { "m2", "q1", "q3", "m3" }, { "n1", "n3", "q2", "q1" }, { "n2", "r1", "r3", "n3" },
        { "o1", "o3", "r2", "r1" }, { "o2", "s1", "s3", "o3" }, { "p1", "p3", "s2", "s1" }, { "q3", "q2", "t2", "t1" },
        { "r3", "r2", "u2", "u1" }, { "s3", "s2", "v2", "v1" }, { "t2", "w1", "w3", "t3" }, { "u1", "u3", "w2", "w1" },
        { "u2", "x1", "x3", "u3" }, { "v1", "v3", "x2", "x1" }
    };
    
    // 7 hexagons
    public static final String[][] HEXAGONS = {
        { "a3", "d3", "g1", "j1", "f2", "c2" }, { "b3", "e3", "h1", "k1", "g2", "d2" }, { "f3", "j3", "n1", "q1", "m2", "i2" },
        { "g3", "k3", "o1", "r1", "n2", "j2" }, { "h3", "l3", "p1", "s1", "o2", "k2" }, { "n3", "r3", "u1", "w1", "t2", "q2" },
        { "o3", "s3", "v1", "x1", "u2", "r2" }
    };
    
    // owner of each hexagon; 3 belongs to neither player

    public static final int[] HEX_OWNERS = {RED, RED, 3, 3, 3, BLUE, BLUE};
    
}
