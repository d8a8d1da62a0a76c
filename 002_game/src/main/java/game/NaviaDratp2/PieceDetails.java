package game.NaviaDratp2;

/**
 * Runtime record of one piece: where it is, who owns and controls it, its lifecycle state and any
 * immobilise link to another piece.
 */
public class PieceDetails {

    public       int         cell;           //cell the piece is on
    public final int         owner;          //int owner of the piece
    public       int         controller;     //controller at start of turn
    public final PieceDefinitions piece;          //reference to the piece definition
    public       PieceState  state;          //state of the piece

    public  int         immobilisedBy;  //-1 not immobilised, or pieceIndex
    public  int         immobilises;    //-1 doesn't immobilise another, pieceIndex
    private final int         idx;

    public PieceDetails(int cell, int owner, int idx, PieceDefinitions piece) {
        this.cell       = cell;
        this.owner      = owner;
        this.controller = owner;
        this.piece      = piece;
        this.idx        = idx;

        // Maseitai begin in the keep and must be brought in; every other piece type starts on the
        // board undratped.
        this.state       = piece.type == PieceType.Maseitai ? PieceState.KEEP : PieceState.BATTLEFIELD;
        this.immobilisedBy  = -1;
        this.immobilises    = -1;
    }
    /**
     * Copy constructor for deepCopy; the definition is shared by reference, all other fields are
     * plain values.
     */
    private PieceDetails(PieceDetails that) {
        this.cell           = that.cell;
        this.owner          = that.owner;
        this.controller     = that.controller;
        this.piece          = that.piece;
        this.state          = that.state;
        this.immobilisedBy  = that.immobilisedBy;
        this.immobilises    = that.immobilises;
        this.idx            = that.idx;
    }

    public PieceDetails deepCopy() {
        return new PieceDetails(this);
    }

    //prepare the piece ready for the next turn, cancel any effects
    public void reset(NaviaDratpGame game) {
        // Effects are cancelled before control and immobilisation are cleared, so a Kanaba still
        // holding a link can release its target first.
        cancelEffects(game);
        controller = owner;
        immobilisedBy = -1;
    }

    //undratp a single piece at the start of a turn
    public void undratp(NaviaDratpGame game) {
        cancelEffects(game);
        state = PieceState.BATTLEFIELD;
    }

    //resolve any holdover effects from previous turn being cancelled
    public void cancelEffects(NaviaDratpGame game) {
        // The switch is over the piece definition itself, so only these listed definitions carry
        // effects that outlive a turn.
        switch(piece) {
            case Kanaba:
                // The link is two-way: the target's immobilisedBy is cleared along with this
                // piece's immobilises, so neither side is left pointing at the other.
                if(immobilises >= 0) {
                    game.pieceDetails[immobilises].immobilisedBy = -1;
                    immobilises = -1;
                }
                break;
            case Tanhoizer:
            case Chugyullas:
            case Wishborn:
            case Oriondober:
                // These pieces only hold an active effect while dratped, so an undratped one has
                // nothing to clear.
                if(isDratped())
                    game.clearActiveEffect(idx);
                break;
        }
    }

    public boolean isDead() {
        if(state == PieceState.GRAVEYARD)
            return true;
        else
            return false;
    }

    public boolean isOff() {
        if(state == PieceState.KEEP)
            return true;
        else
            return false;
    }

    public boolean isDratped() {
        if(state == PieceState.DRATPED)
            return true;
        else
            return false;
    }

    /**
     * Keep and graveyard are both off the board; only these two states count as on board.
     */
    public boolean isOnboard() {
        if(state == PieceState.DRATPED || state == PieceState.BATTLEFIELD)
            return true;
        else
            return false;
    }
}
