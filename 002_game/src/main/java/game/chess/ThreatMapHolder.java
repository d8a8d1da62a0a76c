package game.chess;

public final class ThreatMapHolder {

  private final ThreatMap[] threatMaps;

  public ThreatMapHolder(ChessEngine game, ThreatMap[] threatMaps) {
    this.threatMaps = threatMaps;
  }

  public final ThreatMap myThreatMap(int who) {
    return threatMaps[who];
  }

  public final ThreatMap enemyThreatMap(int who) {
    // players are 1 and 2, so xor with 3 yields the opponent
    return threatMaps[who ^ 3];
  }

}
