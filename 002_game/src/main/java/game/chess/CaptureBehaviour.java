package game.chess;

public enum CaptureBehaviour
{
   /**
    * Each constant says where a captured piece goes.
    */
   RECYCLE,   // Add to opponent's stock.
   CLAIM,     // Add to mover's stock.
   DESTROY,   // Destroyed like Breakthrough pieces.
   TO_PARTNER;// Add to partner's store.
}
