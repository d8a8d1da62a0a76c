/*
 * Defines the particle kinds of a fusion game as an enum whose constants override the default
 * methods declared after the last constant. fusion and decay return the particle that results from
 * combining or decaying, or null when no reaction applies. components, photonCount and protonCount
 * describe each particle's makeup, and symbol supplies the short label that both skins draw and
 * build image keys from. PHOTON and CARBON keep every default, so they react with nothing and have
 * no components or symbol.
 */
package game.BigBang;

public enum Particle {
  PHOTON,
  NEUTRON {
    // The fusion table is symmetric: every pair listed under one constant also appears reversed
    // under its partner, e.g. NEUTRON with PROTON and PROTON with NEUTRON both give DEUTERIUM. A
    // null argument makes this switch throw NullPointerException.
    @Override
    Particle fusion(Particle that) {
      switch (that) {
        case PROTON:
          return DEUTERIUM;
        case DEUTERIUM:
          return TRITIUM;
        case HELIUM_3:
          return HELIUM_4;
      }
      return null;
    }

    @Override
    Particle decay() {
      return PROTON;
    }

    @Override
    int[] components() {
      // new int[1] holds a single 0, one component of value 0.
      return new int[1];
    }

    @Override
    String symbol() {
      return "n";
    }

    @Override
    int photonCount() {
      return 1;
    }

    @Override
    int protonCount() {
      return 0;
    }
  },
  PROTON {
    @Override
    Particle fusion(Particle that) {
      switch (that) {
        case NEUTRON:
          return DEUTERIUM;
        case DEUTERIUM:
          return HELIUM_3;
        case TRITIUM:
          return HELIUM_4;
      }
      return null;
    }

    @Override
    int[] components() {
      return new int[]{1};
    }

    @Override
    String symbol() {
      return "H1";
    }

    @Override
    int photonCount() {
      return 1;
    }

    @Override
    int protonCount() {
      return 1;
    }
  },
  DEUTERIUM {
    @Override
    Particle fusion(Particle that) {
      switch (that) {
        case NEUTRON:
          return TRITIUM;
        case PROTON:
          return HELIUM_3;
        case DEUTERIUM:
          return HELIUM_4;
      }
      return null;
    }

    @Override
    int[] components() {
      return new int[]{0, 1};
    }

    @Override
    String symbol() {
      return "H2";
    }

    @Override
    int photonCount() {
      return 2;
    }

    @Override
    int protonCount() {
      return 1;
    }
  },
  TRITIUM {
    @Override
    Particle fusion(Particle that) {
      // Compared with ==, so a null argument returns null rather than throwing.
      return that == Particle.PROTON ? HELIUM_4 : null;
    }

    @Override
    Particle decay() {
      return HELIUM_3;
    }

    @Override
    int[] components() {
      return new int[]{1, 0, 0};
    }

    @Override
    String symbol() {
      return "H3";
    }

    @Override
    int photonCount() {
      return 3;
    }

    @Override
    int protonCount() {
      return 1;
    }
  },
  HELIUM_3 {
    @Override
    Particle fusion(Particle that) {
      return that == Particle.NEUTRON ? HELIUM_4 : null;
    }

    @Override
    int[] components() {
      // As in every override here, the count of 1s equals protonCount and the length equals
      // photonCount: {0,1,1} has two 1s and three entries.
      return new int[]{0, 1, 1};
    }

    @Override
    String symbol() {
      return "He3";
    }

    @Override
    int photonCount() {
      return 3;
    }

    @Override
    int protonCount() {
      return 2;
    }
  },
  HELIUM_4 {
    @Override
    int[] components() {
      return new int[]{0, 0, 1, 1};
    }

    @Override
    String symbol() {
      return "He4";
    }

    @Override
    int photonCount() {
      return 4;
    }

    @Override
    int protonCount() {
      return 2;
    }
  },
  CARBON;

  /**
   * Returning null means the pair does not react, which is the case for every particle without an
   * override and for any partner its switch does not list.
   */
  Particle fusion(Particle that) {
    return null;
  }

  Particle decay() {
    return null;
  }

  /**
   * An empty array marks a particle with no components: ParticleSkin skips such particles, and
   * SimpleParticleSkin draws a gold dot for them. Every entry elsewhere is 0 or 1, because the
   * skins use it to index their colour tables.
   */
  int[] components() {
    return new int[0];
  }

  /**
   * A null symbol becomes the text "null" when concatenated into the skins' image keys.
   */
  String symbol() {
    return null;
  }

  int photonCount() {
    return 0;
  }

  int protonCount() {
    return 0;
  }
}
