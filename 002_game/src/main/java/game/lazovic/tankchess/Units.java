/*
 * Fixed statistics for each unit type: abbreviation, speed, gun value, shot range limits, the los
 * and diagonalShots flags, armour on three faces, and a pushDead flag.
 */
package game.lazovic.tankchess;

public enum Units
{                    // Move  Shoot  MinD   MaxD   ShotLOS  Diag    Front   Side   Rear  Push
        CommandTank(   "CLT",    5,    1,    1,    100,     true,    true,   1,     0,    0,  false),

	LightTank(     "LT",     5,    1,    1,    100,     true,    true,   1,     0,    0,  false),
	MediumTank(    "MT",     4,    2,    1,    100,     true,    true,   2,     1,    0,  false),
	HeavyTank(     "HT",     3,    3,    1,    100,     true,    true,   3,     2,    1,  false),
	TankDestroyer( "TD",     4,    4,    1,    100,     true,    false,  2,     1,    0,  false),
	HeavyMortar(   "HM",     3,    5,    2,    4,       false,   false,  1,     0,    0,  false);

    /**
     * values() builds a new array on each call, so TankSkin indexes this shared array by ordinal;
     * declaration order therefore fixes the image keys and the Layouts offsets.
     */
    public static final Units[] VALUES = values();

    final String abbreviation;
    final int speed;
    final int gun;
    final int minShotDist;
    final int maxShotDist;
    final boolean los;
    final boolean diagonalShots;
    final int frontArmour;
    final int sideArmour;
    final int rearArmour;
    final boolean pushDead;

    /**
     * In every row front armour is at least side armour and side armour is at least rear armour,
     * and pushDead is false for all six. Only HeavyMortar has a minimum range above 1 and a
     * maximum below 100.
     */
    Units(String abbreviation, int speed, int gun, int minShotDist, int maxShotDist, boolean los, boolean diagonalShots, int frontArmour, int sideArmour, int rearArmour, boolean pushDead)
    {
        this.abbreviation = abbreviation;
        this.speed = speed;
        this.gun = gun;
        this.minShotDist = minShotDist;
        this.maxShotDist = maxShotDist;
        this.los = los;
        this.diagonalShots = diagonalShots;
        this.frontArmour = frontArmour;
        this.sideArmour  = sideArmour;
        this.rearArmour  = rearArmour;
        this.pushDead = pushDead;
    }
}
