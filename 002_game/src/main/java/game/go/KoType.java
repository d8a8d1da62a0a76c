/*
 * Ko rule options, picked by GoImmutables from the "koType" string.
 */
package game.go;

public enum KoType
{
  NO_KO,
  KO,
  SUPERKO,
}
