/*
 * Win condition options; GoImmutables parses them from the upper-cased "winCondition" string.
 */
package game.go;

public enum WinType
{
  TERRITORY,
  CAPTURE,
  NOPASS,
  NOGO;
}
