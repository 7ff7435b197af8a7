/*
 * Shows a bundled logo full screen, loading the image once at construction and drawing it through
 * a sprite on each repaint.
 */
package mobile.blue.chat;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SplashScreen extends Canvas{
    
    //the resource logo name
    private final String LOGO_IMG="/images/logo.png";
    private Sprite sprite;
    private Image logoImage;
    
    public SplashScreen(){
            try {
                logoImage = Image.createImage(LOGO_IMG);
                // The sprite uses the whole image as its only frame, placed at the canvas's
                // top-left corner.
                sprite=new Sprite(logoImage);
            } catch (IOException ioe) {
                // the logo stays unset if the image can't be loaded
            }
            // Full-screen mode gives the canvas the entire display.
            this.setFullScreenMode(true);
    }
    
    protected void paint(Graphics g){
        // Draws only the logo; the background is not cleared first.
        sprite.paint(g);
    }
}
