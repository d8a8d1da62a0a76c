/*
 * Four symmetry choices: 180-degree rotation, mirroring along either axis, none.
 */
package game.chess;

public enum Symmetry {

  ROTATE_180,

  MIRROR_X,

  MIRROR_Y,

  NONE

}
