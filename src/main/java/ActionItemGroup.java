/**
 * Item group built with a null handler; a change calls MenuScreens.applySetting with false as the
 * last argument, and a select calls it with true.
 */
final class ActionItemGroup extends ItemGroup 
{
   ActionItemGroup( ActionHandler fct, int groupId, String title )
   {
      super( null, groupId, title );
   }
      /**
    * InterfaceメソッドのDelegator
    */

   public final void notifyChange( int btnPressed, int selectedIndex ){
      MenuScreens.applySetting( btnPressed, selectedIndex, false );
   }
   
   public final void notifySelect( int btnPressed, int selectedIndex ){
      MenuScreens.applySetting( btnPressed, selectedIndex, true );
   }

}
