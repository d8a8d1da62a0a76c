/*
 * Defines the five gods and how each one lets the mover's men capture. moveOrSelect slides a god
 * in each of six directions across empty cells. It offers each landing cell, and a selection in
 * place, only where canActivate finds a capture from that spot; activate then lists the captures
 * from the god's actual cell. Scylla and Charybdis move a man one step around the god, Saltator
 * jumps across it, Tractor pulls toward it and Pulsor pushes away. When a priest is set, only the
 * priest may capture, and the first place where the priest is found decides the result.
 */
package game.st.geniusloci;

public enum Gods {
    SCYLLA(Constants.INDEX_SCYLLA, Constants.FLAG_SCYLLA, Constants.NAME_SCYLLA) {
        @Override
        public boolean canActivate(GeniusLociGame game, int currentCell, int priestCell) {
            // adjacencies[cell] lists the neighbour in each direction by index, with -1 where
            // there is none, so CW[idx] picks the next neighbour around the god.
            var orderedCells = game.topology().adjacencies()[currentCell];

            // 1. if priest isn't selected, take any capture of a man
            if (priestCell < 0) {
                // Any friend man beside the god may step to the next neighbour clockwise if that
                // cell holds a man of either colour; for example, a friend in direction 5 moves to
                // the neighbour in direction 0.
                for (var idx = 0; idx < orderedCells.length; ++idx) {
                    var testCell = orderedCells[idx];
                    if (game.isFriend(testCell)) {
                        var nextCell = orderedCells[Constants.CW[idx]];
                        if (game.isMan(nextCell)) {
                            // we can activate
                            return true;
                        }
                    }
                }

                return false;
            } else {
                // 2. if there's a priest, he has to capture a man
                for (var idx = 0; idx < orderedCells.length; ++idx) {
                    var testCell = orderedCells[idx];
                    // The priest must stand beside the god; only the priest's clockwise step is
                    // tested, and the scan ends there.
                    if (testCell == priestCell) {
                        var nextCell = orderedCells[Constants.CW[idx]];
                        return game.isMan(nextCell);
                    }
                }

                return false;
            }
        }

        @Override
        public void activate(GeniusLociGame game, int priestCell) {

            // Uses the same tests as canActivate, but from the god's current cell, and adds one
            // action from the capturing man to the captured man for each hit.
            var currentCell = game.godCells[index];
            var orderedCells = game.topology().adjacencies()[currentCell];

            // 1. if priest isn't selected, take any capture of a man
            if (priestCell < 0) {
                for (var idx = 0; idx < orderedCells.length; ++idx) {
                    var testCell = orderedCells[idx];
                    if (game.isFriend(testCell)) {
                        var nextCell = orderedCells[Constants.CW[idx]];
                        if (game.isMan(nextCell)) {
                            game.actions.add(new GeniusLociAction(testCell, nextCell));
                        }
                    }
                }
            } else {
                // 2. if there's a priest, he has to capture a man
                for (var idx = 0; idx < orderedCells.length; ++idx) {
                    var testCell = orderedCells[idx];
                    if (testCell == priestCell) {
                        var nextCell = orderedCells[Constants.CW[idx]];
                        if (game.isMan(nextCell)) {
                            game.actions.add(new GeniusLociAction(testCell, nextCell));
                        }

                        // The priest's position decides everything, so nothing after it is
                        // checked.
                        break;
                    }
                }
            }
        }
    }, // clockwise capture of a man
    CHARYBDIS(Constants.INDEX_CHARYBDIS, Constants.FLAG_CHARYBDIS, Constants.NAME_CHARYBDIS) {
        @Override
        public boolean canActivate(GeniusLociGame game, int currentCell, int priestCell) {
            var orderedCells = game.topology().adjacencies()[currentCell];

            // 1. if priest isn't selected, take any capture of a man
            if (priestCell < 0) {
                // Mirror of Scylla: the scan runs down from the last direction, and the step goes
                // to WS[idx], the next neighbour counter-clockwise; for example, a friend in
                // direction 0 moves to direction 5.
                for (var idx = orderedCells.length - 1; idx >= 0; --idx) {
                    var testCell = orderedCells[idx];
                    if (game.isFriend(testCell)) {
                        var nextCell = orderedCells[Constants.WS[idx]];
                        if (game.isMan(nextCell)) {
                            // we can activate
                            return true;
                        }
                    }
                }

                return false;
            } else {
                // 2. if there's a priest, he has to capture a man
                for (var idx = orderedCells.length - 1; idx >= 0; --idx) {
                    var testCell = orderedCells[idx];
                    if (testCell == priestCell) {
                        var nextCell = orderedCells[Constants.WS[idx]];
                        return game.isMan(nextCell);
                    }
                }

                return false;
            }
        }

        @Override
        public void activate(GeniusLociGame game, int priestCell) {

            // Lists the counter-clockwise captures from the god's current cell, in the same order
            // that canActivate tests them.
            var currentCell = game.godCells[index];
            var orderedCells = game.topology().adjacencies()[currentCell];

            // 1. if priest isn't selected, take any capture of a man
            if (priestCell < 0) {
                for (var idx = orderedCells.length - 1; idx >= 0; --idx) {
                    var testCell = orderedCells[idx];
                    if (game.isFriend(testCell)) {
                        var nextCell = orderedCells[Constants.WS[idx]];
                        if (game.isMan(nextCell)) {
                            game.actions.add(new GeniusLociAction(testCell, nextCell));
                        }
                    }
                }
            } else {
                // 2. if there's a priest, he has to capture a man
                for (var idx = orderedCells.length - 1; idx >= 0; --idx) {
                    var testCell = orderedCells[idx];
                    if (testCell == priestCell) {
                        var nextCell = orderedCells[Constants.WS[idx]];
                        if (game.isMan(nextCell)) {
                            game.actions.add(new GeniusLociAction(testCell, nextCell));
                        }

                        break;
                    }
                }
            }
        }
    }, // counter-clockwise capture of a man
    SALTATOR(Constants.INDEX_SALTATOR, Constants.FLAG_SALTATOR, Constants.NAME_SALTATOR) {
        @Override
        public boolean canActivate(GeniusLociGame game, int currentCell, int priestCell) {
            var adjacencies = game.topology().adjacencies();

            // direction for each defined double-arrow line
            for (var d = 0; d < Constants.DIRECTION_OFFSET; ++d) {
                // cells at equal distance on both sides of the god
                var testCell = adjacencies[currentCell][d];
                // Direction d + DIRECTION_OFFSET is the opposite of d, so the three values of d
                // cover the three lines through the god, and testCell and oppCell stay the same
                // distance away on either side.
                var oppCell = adjacencies[currentCell][d + Constants.DIRECTION_OFFSET];

                // The walk passes over any pieces and stops as soon as either side leaves the
                // board.
                while (testCell >= 0 && oppCell >= 0) {
                    if (priestCell < 0) {
                        // A friend on one side may land on a man at the mirrored cell; for
                        // example, a friend two steps away in direction 0 lands on a man two steps
                        // away in direction 3.
                        if (game.isFriend(testCell) && game.isMan(oppCell)) {
                            return true;
                        }
                        if (game.isFriend(oppCell) && game.isMan(testCell)) {
                            return true;
                        }
                    } else {
                        // in case when the priest is selected, the activation ends
                        if (testCell == priestCell) {
                            // The first distance at which the priest appears decides the result
                            // for the whole god, even if another line could hold a capture.
                            return game.isMan(oppCell);
                        } else if (oppCell == priestCell) {
                            return game.isMan(testCell);
                        }
                    }

                    testCell = adjacencies[testCell][d];
                    oppCell = adjacencies[oppCell][d + Constants.DIRECTION_OFFSET];
                }
            }

            return false;
        }

        @Override
        public void activate(GeniusLociGame game, int priestCell) {

            var adjacencies = game.topology().adjacencies();
            var currentCell = game.godCells[index];

            // direction for each defined double-arrow line
            for (var d = 0; d < Constants.DIRECTION_OFFSET; ++d) {
                // cells at equal distance on both sides of the god
                var testCell = adjacencies[currentCell][d];
                var oppCell = adjacencies[currentCell][d + Constants.DIRECTION_OFFSET];

                while (testCell >= 0 && oppCell >= 0) {
                    if (priestCell < 0) {
                        // With no priest, both sides are tested, so one pair of cells can give two
                        // actions when both hold friend men.
                        if (game.isFriend(testCell) && game.isMan(oppCell)) {
                            game.actions.add(new GeniusLociAction(testCell, oppCell));
                        }
                        if (game.isFriend(oppCell) && game.isMan(testCell)) {
                            game.actions.add(new GeniusLociAction(oppCell, testCell));
                        }
                    } else {
                        // in case when the priest is selected, the activation ends
                        if (testCell == priestCell) {
                            if (game.isMan(oppCell)) {
                                game.actions.add(new GeniusLociAction(testCell, oppCell));
                            }

                            // Returning stops all lines, because only the priest may move.
                            return;
                        } else if (oppCell == priestCell) {
                            if (game.isMan(testCell)) {
                                game.actions.add(new GeniusLociAction(oppCell, testCell));
                            }

                            return;
                        }
                    }

                    testCell = adjacencies[testCell][d];
                    oppCell = adjacencies[oppCell][d + Constants.DIRECTION_OFFSET];
                }
            }
        }
    },
    TRACTOR(Constants.INDEX_TRACTOR, Constants.FLAG_TRACTOR, Constants.NAME_TRACTOR) {
        @Override
        public boolean canActivate(GeniusLociGame game, int currentCell, int priestCell) {
            var adjacencies = game.topology().adjacencies();


            // Walks outward from the god in each of the six directions, pairing each cell with the
            // one beyond it; the walk passes over pieces and ends when testCell leaves the board.
            for (var d = 0; d < Constants.NUM_DIRECTIONS; ++d) {
                int testCell, nextCell;

                for (testCell = adjacencies[currentCell][d]; testCell >= 0; testCell = nextCell) {
                    nextCell = adjacencies[testCell][d];

                    if (priestCell < 0) {
                        // A friend man farther out pulls toward the god onto the man just inside
                        // it; for example, a friend three steps away takes a man two steps away.
                        if (game.isFriend(nextCell) && game.isMan(testCell)) {
                            return true;
                        }
                    } else {
                        // Only the priest may pull; nextCell is -1 at the end of a ray and never
                        // equals a priest cell that is set.
                        if (nextCell == priestCell) {
                            return game.isMan(testCell);
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void activate(GeniusLociGame game, int priestCell) {
            var adjacencies = game.topology().adjacencies();
            var currentCell = game.godCells[index];

            for (var d = 0; d < Constants.NUM_DIRECTIONS; ++d) {
                int testCell, nextCell;

                for (testCell = adjacencies[currentCell][d]; testCell >= 0; testCell = nextCell) {
                    nextCell = adjacencies[testCell][d];

                    if (priestCell < 0) {
                        if (game.isFriend(nextCell) && game.isMan(testCell)) {
                            game.actions.add(new GeniusLociAction(nextCell, testCell));
                        }
                    } else {
                        // The first time the priest is found as the farther cell, generation ends,
                        // whether or not a capture was added.
                        if (nextCell == priestCell) {
                            if (game.isMan(testCell)) {
                                game.actions.add(new GeniusLociAction(nextCell, testCell));
                            }

                            return;
                        }
                    }
                }
            }
        }
    },
    PULSOR(Constants.INDEX_PULSOR, Constants.FLAG_PULSOR, Constants.NAME_PULSOR) {
        @Override
        public boolean canActivate(GeniusLociGame game, int currentCell, int priestCell) {
            var adjacencies = game.topology().adjacencies();

            for (var d = 0; d < Constants.NUM_DIRECTIONS; ++d) {
                int testCell, nextCell;

                for (testCell = adjacencies[currentCell][d]; testCell >= 0; testCell = nextCell) {
                    nextCell = adjacencies[testCell][d];

                    if (priestCell < 0) {
                        // Reverse of Tractor: a friend man pushes outward onto the man just beyond
                        // it; for example, a friend one step from the god takes a man two steps
                        // away.
                        if (game.isFriend(testCell) && game.isMan(nextCell)) {
                            return true;
                        }
                    } else {
                        // With a priest, the priest must be the nearer cell, and the first such
                        // cell found decides the result.
                        if (testCell == priestCell) {
                            return game.isMan(nextCell);
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void activate(GeniusLociGame game, int priestCell) {
            var adjacencies = game.topology().adjacencies();
            var currentCell = game.godCells[index];

            for (var d = 0; d < Constants.NUM_DIRECTIONS; ++d) {
                int testCell, nextCell;

                for (testCell = adjacencies[currentCell][d]; testCell >= 0; testCell = nextCell) {
                    nextCell = adjacencies[testCell][d];

                    if (priestCell < 0) {
                        if (game.isFriend(testCell) && game.isMan(nextCell)) {
                            game.actions.add(new GeniusLociAction(testCell, nextCell));
                        }
                    } else {
                        if (testCell == priestCell) {
                            if (game.isMan(nextCell)) {
                                game.actions.add(new GeniusLociAction(testCell, nextCell));
                            }

                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * index is the god's slot in godCells and its board value minus GODS_OFFSET, and flag is its
     * bit, 1 << index.
     */
    public final int index, flag;
    public final String displayName;

    Gods(int idx, int flg, String name) {
        index = idx;
        flag = flg;
        displayName = name;
    }

    /**
     * Maps an index from 0 to 4 to its god and anything else to null; callers pass board values
     * minus GODS_OFFSET, so the cell they use must hold a god.
     */
    public static Gods indexToGod(int flag) {
        return switch (flag) {
            case Constants.INDEX_SCYLLA -> SCYLLA;
            case Constants.INDEX_CHARYBDIS -> CHARYBDIS;
            case Constants.INDEX_SALTATOR -> SALTATOR;
            case Constants.INDEX_TRACTOR -> TRACTOR;
            case Constants.INDEX_PULSOR -> PULSOR;
            default -> null;
        };
    }

    public void moveOrSelect(GeniusLociGame game, int priestCell) {
        // main movement
        for (var d = 0; d < Constants.NUM_DIRECTIONS; ++d) {
            // Every direction restarts from the god's current cell, which does not change until
            // the chosen action is applied.
            var currentCell = game.godCells[index];

            // The slide stops at the first occupied cell; the ray ends at -1.
            while (currentCell >= 0) {
                currentCell = game.topology().adjacencies()[currentCell][d];
                if (currentCell >= 0 && game.board[currentCell] != 0) {
                    break;
                }
                // A landing cell is offered only when the god could act from there, so any chosen
                // move leaves at least one activation for the next generateActions.
                if (currentCell >= 0 && game.board[currentCell] == 0 && canActivate(game, currentCell, priestCell)) {
                    game.actions.add(new GeniusLociAction(game.godCells[index], currentCell));
                }
            }
        }

        // select a priest
        if (canActivate(game, game.godCells[index], priestCell)) {
            game.actions.add(new GeniusLociAction(game.godCells[index], game.godCells[index]));
        }
    }

    /**
     * Tells whether a god standing on currentCell would allow at least one capture for the mover,
     * limited to the priest when priestCell >= 0; the god's real cell is ignored, so landing cells
     * can be tested before the god moves.
     */
    public abstract boolean canActivate(GeniusLociGame game, int currentCell, int priestCell);

    /**
     * Adds to game.actions every capture the god allows from its cell in godCells, using the same
     * rules as canActivate.
     */
    public abstract void activate(GeniusLociGame game, int priestCell);
}
