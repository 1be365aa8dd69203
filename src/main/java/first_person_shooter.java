import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.net.URL;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class first_person_shooter extends PApplet {

Minim minim;//audio context

Screen screen;
PFont saddlebag;
      
boolean mousePressedPreviously = false;
boolean keyPressedPreviously = false;

int yellow = color(255, 216, 0);
int orange = color(255, 106, 0);

boolean sound = true;
AudioPlayer theme;
AudioSample shot;

public void setup() {
	size(sketchWidth(), sketchHeight());
	
	noSmooth();//looks best pixel-like

	minim = new Minim(this);
	
	theme = minim.loadFile("mus/the-sandy-trail.wav");
	shot = minim.loadSample("mus/shotgun-old_school-RA_The_Sun_God-1129942741.wav");

  theme.loop();

	saddlebag = loadFont("Saddlebag.vlw");
	textFont(saddlebag);
   	
	screen = new MenuScreen();
}

public void draw() {
	// The background is cleared every frame; screens draw over it.
	background(255, 0, 255);
	cursor(ARROW);
	
	screen.update();
	// screen may have been replaced during update, so the new screen renders in this same frame.
	screen.render();
	
	//debug for how many frames per second we get:
	fill(255, 255, 0);
	textAlign(LEFT);
	textSize(10);
	text(parseInt(frameRate) + " FPS", 2, 11);
	
	//record old input state for edge detection:
	mousePressedPreviously = mousePressed;
	keyPressedPreviously = keyPressed;
	
}

class Screen{
	public Screen(){
	}
	
	public void update(){
	}
	
	public void render(){
	}
}

class MenuScreen extends Screen{
	Button[] buttons;
	PImage bg;
	PImage title;
	PImage fsm;
	
	public MenuScreen(){
		bg = loadImage("bg.png");
		title = loadImage("title.png");
		fsm = loadImage("chars/fsm/icon.png");
		
		buttons = new Button[4];
		buttons[0] = new Button(width/4, height*5/11, 72, "PLAY"); 
		buttons[1] = new Button(width/4, height*7/11, 72, "QUIT"); 
		buttons[2] = new Button(width - 80, 20, 18, "Sound"); 
		buttons[3] = new Button(width/4, height*9/11, 72, "DONATE"); 
	  }
	
	public void update(){
		//update buttons:
	  for(int i=0; i<buttons.length; i++){
	  	buttons[i].update();
	  }

		//act on clicked buttons:
	  if( buttons[0].clicked ){
	  	if(sound){shot.trigger();}
	  	screen = new GameScreen();
	  }
	  if( buttons[1].clicked ){
	  	if(sound){shot.trigger();}
	  	exit();
	  }
	  
	  // The label is set before the toggle is handled, so it shows the new state from the next
	  // frame on.
	  buttons[2].text = "Sound: " + (sound?"On":"Off");
	  if( buttons[2].clicked ){
	  	sound = !sound;
	  	if(sound){
	  		theme.loop();
	  	} else {
	  		theme.pause();
	  	}
	  	// The shot only plays when sound has just been turned on.
	  	if(sound){shot.trigger();}
	  	
	  }

	  if( buttons[3].clicked ){
	  	if(sound){shot.trigger();}
	  	
	  	try {
			Desktop.getDesktop().browse(new URL("http://www.bothar.ie/").toURI());
		} catch (Exception e){
			println("could not open bothar.ie in default browser.");
		}
	  }
	  
	}
	
	public void render(){
	  background(255, 255, 136);
	  image(fsm, width-300, height-300, 256, 256);
	  image(title, width/2 - title.width/2, 10);
	  
	  fill(yellow);
	  
	  String s = "Shoot first; Ask\nQuestions Later.";
	  textAlign(CENTER);
	  textSize(18);
	  text(s, width/2+2, height/3+1);
	  fill(orange);
	  text(s, width/2, height/3);
	  
	  for(int i=0; i<buttons.length; i++){
	  	buttons[i].render();
	  }
	}
}

class GameScreen extends Screen{
	Level[] levels;
	PImage charFrame;
	PImage bg;
	PImage platform;
	PImage crossHair;
	PImage player;
	
	boolean enemyFired = false;
	boolean playerFired = false;
	
	int levelIndex;//what level are we on
	int startTime = 0;//the time when the current level started
	
	boolean weaponReady = false;//can the player fire their gun yet?
	char fireKey;//the quick-time-event key that the player must press in order to fire
	
	/**
	 * Milliseconds, used both as the start delay and as the pause after a hit.
	 */
	final int countDown = 1000;
	
	final int entityHeight = 236;
	
	float targetX, targetY;//crosshairs for the player
	float targetRadius;//how big they are

	float breathHeight = 0;//hand out in front of player
	
	public GameScreen(){
		charFrame = loadImage("charframe.png");
		bg = loadImage("bg.png");
		platform = loadImage("platform.png");
		crossHair = loadImage("crosshair.png");
		player = loadImage("chars/player.png");
		
		levels = new Level[8];
		levels[0] = new Level("Karatakatana", "kara", "Watashi wa, toirettopépá\no taberu", 12);
		levels[1] = new Level("Double-Oh-Pi", "00pi", "I kill people for a living.", 10);
		levels[2] = new Level("El Pene Grande", "penis", "Hairy balls of steel.", 8);
		levels[3] = new Level("The 40m", "turkey", "Gobble gobble. Gobble.\nGobble. GOBBLE.", 6.5f);
		levels[4] = new Level("CNIAngel", "cni", "I watch dogs.", 5.5f);
		levels[5] = new Level("Devil", "devil", "See you on the other side.", 4.5f);
		levels[6] = new Level("Cthulu", "cthulu", "BLAAAARGH!", 3.85f);
		levels[7] = new Level("God", "fsm", "Feel the wrath of my\nnoodly appendage!", 3);

		enemyFired = false;
		playerFired = false;
		
		levelIndex = 0;
		// startTime is set countDown ms in the future, so every level timer starts after the
		// opening delay.
		startTime = millis()+countDown;
		weaponReady = false;
		fireKey = randomLetter();
		targetX = random(-100, 100);
		targetY = random(-60, 60);
		// Easier levels get bigger targets: difficulty 12 gives 90 px, difficulty 3 gives 22.5 px.
		targetRadius = levels[levelIndex].difficulty*7.5f;
	}
	
	public void progress(){
		// After the last level, play returns to the menu.
		if(levelIndex < levels.length-1){
			levelIndex++;

			weaponReady = false;
			playerFired = false;
			enemyFired = false;
			
			startTime = millis()+countDown;
			fireKey = randomLetter();
			targetX = random(-150, 150);
			targetY = random(-40, 40);
			targetRadius = levels[levelIndex].difficulty*7.5f;
			
		}else{
			//return to menu screen when we've completed all the levels
			//TODO add some sort of 'game complete' screen.
			screen = new MenuScreen();
		}
		
	}
	
	public void update(){
		
		// Sway grows on harder levels. Difficulty 12 gives ±24 px and difficulty 3 gives ±96 px,
		// with one cycle about every 94 frames.
		breathHeight = sin(frameCount/15f)*((15f-levels[levelIndex].difficulty)*8); 
		
		// True only on the first frame a key goes down. This relies on draw() storing
		// keyPressedPreviously after the update step.
		boolean keyPress = (keyPressed && !keyPressedPreviously); 
	
		//debugging shortcuts
		if(keyPress){
			if(key == '#'){
				progress();//skip to next level
				
			}else if(key == '\''){
				startTime = millis();//hack time to do level
		
			} else if( !(key+"").toLowerCase().equals(fireKey+"") && !playerFired ){//press the wrong key and fire to kill
				
				//TODO make this work only when both entities are 'on-screen'
				enemyFired = true;
				// Pulls the level clock back by the whole firing window, so the timeout check
				// below passes at once and the game-over delay counts from there.
				startTime = (int)(startTime - levels[levelIndex].difficulty*500);
				
				if(sound){shot.trigger();}
	  		}
			
			
		}

		//disable the stupid annoying windows cursor
		noCursor();
		
		if(playerFired){
			//player killed enemy, wait for it to expire
			if( millis() - startTime > countDown ){
				progress();
			}
			return;
		} else {
			
			// The enemy fires difficulty*500 ms after startTime. For difficulty 3 that is 1500 ms;
			// the prompt only appears countDown after startTime, leaving 500 ms to act.
			if(millis()-startTime > levels[levelIndex].difficulty*500){
				//enemy kills player if it gets to fire before you press the key
				if(!enemyFired && sound){shot.trigger();}//trigger the bang if you haven't already pressed the key
				
				enemyFired = true;
				// This is rerolled on every frame while the game-over wait runs.
				fireKey = randomLetter();//change the key to press
				
				//bring up the bad ending for being shot
				if(millis()-startTime > (levels[levelIndex].difficulty+3)*500){//longer time out for game over screen than for level progress.
					MenuScreen gameOver = new MenuScreen();
					// Game over reuses the menu with the winning enemy's icon.
					gameOver.fsm = levels[levelIndex].icon;
					
					screen = gameOver;
				
				}
				
				return;
			}
			
			//clicking loads the weapon
			if(mousePressed){
				// Once loaded, the weapon stays ready until progress() resets it.
				weaponReady = true;
			}
	
			//the player must have reloaded before key input is accepted
			if(  weaponReady & keyPress &&  (key+"").toLowerCase().equals(fireKey+"") ){
				//player has pressed correct button
				if(!playerFired && !enemyFired){
					//player shoots
					
					if(sound){shot.trigger();}
					
					
					// The hit test uses the same centre the target is drawn at, measured to the
					// crosshair, which sways with the breath.
					if( dist(width/2+targetX, height*2/5+targetY, mouseX, mouseY+breathHeight) < targetRadius ){
						//target hit
						playerFired = true;
						// Restarts the clock, so the playerFired branch waits countDown ms before
						// moving to the next level.
						startTime = millis();
					} else {
						//target miss
						enemyFired = true;
					}
				}
			}
		}
	}

	
	public void render(){
		//draw, for your dining pleasure, the median area:
		image(platform, 0, 0, width, height);
		
		//draw opponent and player
		int w=64, h=64;//size of players
		
		
		//(over)draw player frame
		image(charFrame, 0, 0, 148, 148);
		
		image(levels[levelIndex].icon, 10, 10, 128, 128);

		fill(orange);
		textSize(50);
		textAlign(LEFT);
		text(levels[levelIndex].enemyName, 170, 40);//shadow under the name
		fill(yellow);
		text(levels[levelIndex].enemyName, 168, 39);
		
		textSize(24);
		fill(orange);
		text(levels[levelIndex].blurb, 171, 81);
		fill(yellow);
		text(levels[levelIndex].blurb, 170, 80);
		
		
		//TODO alter for moving platform!
		if(!enemyFired && !playerFired){
			// Alternates between two 16-px frames, switching every 16 frames.
			int i = frameCount/16%2;
			copy(levels[levelIndex].sprite, 16*i, 0, 16, 16, width*3/4, entityHeight, w, h );
		
		}else if (!playerFired){
			int i = frameCount/16%2;
			// A negative width mirrors the sprite horizontally.
			copy(levels[levelIndex].sprite, 16*i, 0, 16, 16, width*3/4, entityHeight, -w, h );

			copy(player, 0, 0, 16, 16, width/4-w, entityHeight, w, h );
			
		}
		
		if( !playerFired && !enemyFired){
			int i = frameCount/16%2;
			copy(player, 16*i, 0, 16, 16, width/4-w, entityHeight, w, h);
		
		}else if (!enemyFired){
			int i = frameCount/16%2;
			copy(player, 16*i, 0, 16, 16, width/4+w, entityHeight, -w, h);
		
			copy(levels[levelIndex].sprite, 0, 0, 16, 16, width*3/4, entityHeight, w, h);
		}
		
		/*
		*
		* Draw the onscreen game buttons / updates
		* 
		*/
		
		if( millis() - startTime > countDown ){
			
			if(!playerFired && !enemyFired){
				if(!weaponReady){
					textSize(72);
					textAlign(CENTER);
					String note = "Click to Load!";
					
					fill(orange);
					text(note, width/2+2, height/2+1);
					fill(yellow);
					text(note, width/2, height/2);
					
				
				}else {
					//player ready to fire
					textSize(64);
					fill(yellow);
					stroke(0);
		
					
					//shoot the key to press to check against
					ellipse(width/2+targetX, height*2/5+targetY, targetRadius*2, targetRadius*2);
					
					fill(orange);
					textSize(targetRadius);
					textAlign(CENTER);
					text((fireKey+"").toUpperCase(), width/2+targetX, height*2/5+targetY+targetRadius/3);
					
					//draw the string informing user what to do
					String note = "Aim at the Target\nAnd Press '"+(fireKey+"").toUpperCase()+"' to Fire!";
					textAlign(CENTER);
					textSize(42);
					fill(yellow);
					text(note, width/2+2, height-69);
					fill(orange);
					text(note, width/2, height-70);
				}
			}
			
		}else{
			
			if(!playerFired && !enemyFired){
			
				// Elapsed time since the level was set up (startTime sits countDown ahead of it).
				// For example, 700 ms in gives (2000-700)/666+1 = 2.
				int time = (2000 - (millis() - (startTime - countDown)))/666 + 1;
				
				//draw the start countdown TODO remove magic start time numbers
				textSize(84);
				fill(orange);
				text(time, width/2+2, height/2+1);
				fill(yellow);
				text(time, width/2, height/2);
				// Returning here skips drawing the crosshair during the countdown.
				return;
			}
		}

		//crosshair sways with the player's breathing
		imageMode(CENTER);
		image(crossHair, mouseX, mouseY+breathHeight);
		imageMode(CORNER);
	  }
	
	public char randomLetter(){
		char[] letters = new char[]{
				'a','b','c','d','e','f','g','h','i','j','k','l','m',
				'n','o','p','q','r','s','t','u','v','w','x','y','z'
		};
		
		// random(26) floors to an index from 0 to 25.
		return letters[parseInt(random(letters.length))];
	}
	
}

/**
 * One opponent: name, images, taunt text and the firing window scale.
 */
class Level{
	
	String enemyName;
	PImage icon, sprite;
	float difficulty;//higher values give the player more time to fire
	String blurb;
	
	public Level(String enemyName, String folderName, String blurb, float difficulty){
		this.enemyName = enemyName;
		this.difficulty = difficulty;
		this.blurb = blurb;
		// Folder names are lowercased before building the image paths.
		icon = loadImage("chars/" + folderName.toLowerCase() + "/icon.png");
		sprite = loadImage("chars/" + folderName.toLowerCase() + "/sprite.png");
	}
}

/**
 * Text button whose clicked flag is true for one frame after a release over it.
 */
class Button {
	Rectangle bounds;
	String text;
	int size = 12;
	
	boolean pressed = false;//is the mouse being held down on the button?
	boolean clicked = false;//was there a mouse up in this button context previously?
	boolean hovered = false;//is the mouse on the button?

	public Button(float x, float y, int size, String text ){
		//give a size and text to the button
		textSize(size);
		// Measured with the font already set in setup(). This also leaves textSize changed.
		int width = parseInt(textWidth(text));
		bounds = new Rectangle(
			parseInt(x- width/2),
			parseInt(y),//text vertical baseline
			width,
			size//todo adjust per font
			
		);
		this.size = size;
		this.text = text;
	}
	
	public void update(){
		pressed = false;
		clicked = false;
		hovered = false;
		if( bounds.contains(mouseX, mouseY) ){
			hovered = true;
			cursor(HAND);
			if(mousePressed){
				pressed = true;//mousedown
			} else {
				// A click is a release over the button. It depends on draw() saving
				// mousePressedPreviously at the end of the frame.
				if(mousePressedPreviously){//mouse is up, but was down last frame = click
					clicked = true;
				}
			}
		}
	}
	
	public void render(){
		
		textAlign(CENTER);
		textSize(size);
		// Bounds start at the given y, so the baseline drops by 4/5 of the size. At size 72 that
		// is 57 px.
		int textY = bounds.y + bounds.height*4/5;//adjust for font-vertical-baseline
		int textX = bounds.x + bounds.width/2;
		
		fill(orange);
		text(text, textX + 3, textY + 2);
		fill(yellow);

		if( hovered ) fill(0,0,0);
		
		text(text, textX, textY);
		
		
		//add in authoritative seal of approval
		textSize(8);
		textAlign(RIGHT);
		fill(0);
		text("Made for the Charity Game Jam 2013: http://charitygamejam.com\n" +
				"Gunshot sound from: http://soundbible.com/1960-Shotgun-Old-School.html", 
			width-5, height-15);
  	}
	
}

public int sketchWidth() { return 700; }

public int sketchHeight() { return 400; }


public static void main(String args[]) {
  PApplet.main(new String[] { "first_person_shooter" });
}

}
