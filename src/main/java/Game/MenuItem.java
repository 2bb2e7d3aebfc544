/*
 * Plain data holder for one menu entry; the constructor sets label, icon and nextState, while the
 * box and text coordinates stay zero until assigned.
 */
package Game;

public final class MenuItem {

        public String label;
        public int icon;
        public int nextState;
        public int x, y, width, height;
        public int textX, textY;

        public MenuItem(String label, int icon, int nextState)
        {
            this.label = label;
            this.icon = icon;
            this.nextState = nextState;
        }
}
