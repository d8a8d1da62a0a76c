package game.nick_bentley.carnivores;

import aiai.core.world.topology.Topology;

/**
 * Each type's evolve gives the shape after one more cell, extra, joins a carnivore whose cells are
 * marked with id on board.
 */
public enum CarnivoreType {
        ONE(1) {
            //  defines the size or number of cells occupied by the Carnivore
            @Override
            public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
                return TWO;
            }
        },
        TWO(2) {
            @Override
            public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
                // Neighbour lists hold a negative value for a direction that leaves the board, so
                // every lookup is tested for >= 0 first.
                int [] next = t.adjacencies()[extra];
                for (int d=0;  d < t.numDirections();  d++) {
                    int pos = next[d];
                    if (pos >= 0 && board[pos] == id) {
                        // Directions are taken to wrap modulo 6; a member in direction d and also
                        // d+1 around extra makes three mutually touching cells.
                        int adj = next[(d + 1) % 6];
                        if (adj >= 0 && board[adj] == id)
                            return THREE_TRIANGLE;
                        // The cell one step further along d from the neighbour being a member
                        // means extra extends the pair in a straight line.
                        int test = t.adjacencies()[pos][d];
                        if (test >= 0 && board[test] == id)
                            return THREE_LINE;
                    }
                }
                // Neither a triangle nor a straight line was found, so the three cells form a bent
                // shape.
                return THREE_C;
            }
        },
        THREE_C(3) {
            @Override
            public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
                //  find the number of neighbours "occupied" by this carnivore -- adjacent to extra
                int [] next = t.adjacencies()[extra];
                int neighbours = 0;
                int dirn = -1;
                //  first need to have the total number of neighbours
                for (int d=0;  d < t.numDirections();  d++) {
                    int pos = next[d];
                    if (pos >= 0 && board[pos] == id) {
                        // Three members touching extra can only give the diamond; dirn keeps the
                        // last touching direction for the checks below.
                        if (++neighbours >= 3)
                            return FOUR_DIAMOND;
                        else
                            dirn = d;
                    }
                }
                // Exactly two members touching extra gives the P shape; below this point exactly
                // one touches, unless none do.
                if (neighbours >= 2)
                    return FOUR_P;
                // If no member touches extra, dirn is still -1 and this index throws.
                int centre = next[dirn];  //  cell on first neighbour
                //  check both the L and R directions from the centre
                int left = t.adjacencies()[centre][Constants.L[dirn]];
                int right = t.adjacencies()[centre][Constants.R[dirn]];
                if (left >= 0 && board[left] == id && right >= 0 && board[right] == id)
                    return FOUR_Y;
                int ahead = t.adjacencies()[centre][dirn];
                if (ahead >= 0 && board[ahead] == id)
                    return FOUR_L;
                if (left >= 0 && board[left] == id) {
                    // Two left turns from dirn away from the left cell closes the boat shape.
                    int other = t.adjacencies()[left][Constants.L[Constants.L[dirn]]];
                    if (other >= 0 && board[other] == id)
                        return FOUR_BOAT;
                    other = t.adjacencies()[left][Constants.L[dirn]];
                    if (other >= 0 && board[other] == id)
                        return FOUR_L;
                    other = t.adjacencies()[left][dirn];
                    if (other >= 0 && board[other] == id)
                        return FOUR_N;
                }
                //  try other diagonal location
                if (right >= 0 && board[right] == id) {
                    int other = t.adjacencies()[right][Constants.R[Constants.R[dirn]]];
                    if (other >= 0 && board[other] == id)
                        return FOUR_BOAT;
                    other = t.adjacencies()[right][Constants.R[dirn]];
                    if (other >= 0 && board[other] == id)
                        return FOUR_L;
                    other = t.adjacencies()[right][dirn];
                    if (other >= 0 && board[other] == id)
                        return FOUR_N;
                }
                //  might reach here if Carnivore is not connected
                return null;
            }
        },
        THREE_LINE(3) {
            @Override
            public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
                //  find the number of neighbours "occupied" by this carnivore -- adjacent to extra
                int [] next = t.adjacencies()[extra];
                int neighbours = 0;
                int dirn = -1;
                //  first need to have the total number of neighbours
                for (int d=0;  d < t.numDirections();  d++) {
                    int pos = next[d];
                    if (pos >= 0 && board[pos] == id) {
                        // Two members touching extra close a loop with the line, giving the P
                        // shape.
                        if (++neighbours >= 2)
                            return FOUR_P;
                        else
                            dirn = d;
                    }
                }
                // The cell beyond the single touching member decides between extending the line
                // and bending it into an L.
                int test = t.adjacencies()[next[dirn]][dirn];
                if (test >= 0 && board[test] == id)
                    return FOUR_LINE;
                else
                    return FOUR_L;
            }
        },
        // triangle
        THREE_TRIANGLE(3) {
            @Override
            public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
                //  find the number of neighbours "occupied" by this carnivore -- adjacent to extra
                int [] next = t.adjacencies()[extra];
                int neighbours = 0;
                //  first need to have the total number of neighbours
                for (int d=0;  d < t.numDirections();  d++) {
                    int pos = next[d];
                    if (pos >= 0 && board[pos] == id)
                        if (++neighbours >= 2)
                            return FOUR_DIAMOND;
                }
                // Only one triangle member touches extra, so the new cell hangs off a corner.
                return FOUR_P;
            }
        },
    //  these types of carnivore are already at maximum size
    //  will not evolve any further
    FOUR_P(4) {
        @Override
        //  evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            // Size four is the largest shape, so there is nothing to grow into and null is
            // returned.
            return null;
        }
    },
    FOUR_N(4) {
        @Override
        //  evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    },
    FOUR_L(4) {
        @Override
        //  evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    },
    FOUR_DIAMOND(4) {
        @Override
        //  evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    },
    FOUR_BOAT(4) {
        @Override
        //  evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    },
    FOUR_Y(4) {
        @Override
        // evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    },
    FOUR_LINE(4) {
        @Override
        // evolve is unused for these carnivores
        public CarnivoreType evolve(Topology t, int[] board, int id, int extra) {
            return null;
        }
    }
    ;

    /**
     * Evolve a Carnivore by adding a new cell to it.
     *
     * @param t
     * @param board
     * @param id
     * @param extra
     * @return  the new type of carnivore
     */
    abstract public CarnivoreType evolve(Topology t, int[] board, int id, int extra);

    /**
     * Number of cells the shape covers; debug prints this many entries of cells.
     */
    final int size;

    CarnivoreType(int size) {
        this.size = size;
    }
}
