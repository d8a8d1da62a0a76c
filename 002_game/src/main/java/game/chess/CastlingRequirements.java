package game.chess;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.Arrays;

/** Definition of the prerequisites for a castling move.
 */
public final class CastlingRequirements
{
   public final String label;
   public final int allyFrom, allyTo, royalFrom, royalTo;
   public final int [] isEmpty, noChecks;
   
   /** Construct from JSON and topology.
    */
   public CastlingRequirements(Object json, Topology topology)
   {
      // Each of the four cells must be in the JSON description, under king.from, king.to,
      // rook.from and rook.to.
      royalFrom = topology.descriptionToCell(JSONUtilities.objectFromPath(json, "king.from").toString()).cellId;
      royalTo = topology.descriptionToCell(JSONUtilities.objectFromPath(json, "king.to").toString()).cellId;
      allyFrom = topology.descriptionToCell(JSONUtilities.objectFromPath(json, "rook.from").toString()).cellId;
      allyTo = topology.descriptionToCell(JSONUtilities.objectFromPath(json, "rook.to").toString()).cellId;
      // The default label is "K" followed by the king's destination cell.
      label = JSONUtilities.findString(json, "label", "K"+topology.cellToDescription(royalTo));
      if (JSONUtilities.containsKey(json, "via"))
      {
         String temp[] = JSONUtilities.findStringArray(json, "via");
         int [] via = new int[temp.length];
         for (int i=0 ; i<temp.length ; i++)
            via[i] = topology.descriptionToCell(temp[i]).cellId;
         // A single via list is used for both rules, and both fields share that same array.
         isEmpty = noChecks = via;
      }
      else
      {
         // With no via list, the empty cells and the unattacked cells are read from separate
         // lists, which may differ.
         String empties[] = JSONUtilities.findStringArray(json, "isEmpty");
         isEmpty = new int[empties.length];
         for (int i=0 ; i<empties.length ; i++)
            isEmpty[i] = topology.descriptionToCell(empties[i]).cellId;
         String checks[] = JSONUtilities.findStringArray(json, "noChecks");
         noChecks = new int[checks.length];
         for (int i=0 ; i<checks.length ; i++)
            noChecks[i] = topology.descriptionToCell(checks[i]).cellId;
      }
         
   }
   
   /** Constructor. Includes a list of the cells that must be empty and not under attack for the castle to succeed.
    * @param label clarifying string, used when listing available moves
    * @param kingFrom the royal piece's origin cell
    * @param kingTo the royal piece's destination cell
    * @param rookFrom the ally's origin cell
    * @param rookTo the ally's destination cell
    * @param via list of the cells that must be empty and not under attack.
    */
   public CastlingRequirements(String label, int kingFrom, int kingTo, int rookFrom, int rookTo, int [] via)
   {
      this.label = label;
      this.royalFrom = kingFrom;
      this.royalTo = kingTo;
      this.allyFrom = rookFrom;
      this.allyTo = rookTo;
      // Both rules refer to the caller's array, so changing it later changes both.
      isEmpty = noChecks = via;
   }

   public String toString()
   {
      return label + ":" + "K" + royalFrom + "-" + royalTo + "; R" + allyFrom + "-" + allyTo + "; " + "isEmpty " + Arrays.toString(isEmpty)  + "; " + "noChecks " + Arrays.toString(noChecks);
   }
}
