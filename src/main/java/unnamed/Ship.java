/*
 * Drives a unit's attached prop: a sprite drawn at its owner's box origin that faces one of twelve
 * 30-degree directions and owns twelve projectile slots. reset picks the prop sprite and the
 * per-type stats from type. aimAtTarget picks the nearest valid target and sets angle and
 * targetAngle through turnToward. fire then launches one idle shot, or three for type 3, while
 * aimAndShoot applies direct hits to whatever overlaps the prop's box. update advances the
 * animation and the moving shots each tick, and draw renders the prop, the live shots and the
 * impact bursts against the level camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ship {
	public SpritePlayer animation = null;
	public static byte shotCount = 12;
	public Slot[] shots;
	public short angle, targetAngle, speed = 5;
	public Monster owner;
	public static SpriteAnimation impactFrames = null;
	public byte type, range;
	public int fireDelay, reloadTime;
	/**
	 * The sprite passed in is used only until reset, which replaces the player with one built from
	 * GameCanvas.propSprites[type].
	 */
	public Ship(SpriteAnimation s, Monster o, byte type)
	{
		owner = o;
		this.type = type;
		animation = new SpritePlayer(s);
		reset();
	}
	public final void reset()
	{
		if(animation != null)
		animation = null;
		
		animation  = new SpritePlayer(GameCanvas.propSprites[type]);
		if(shots != null)
		shots = null;
		// shotCount is static, so every reset of any Ship sets it back to 12 for all instances.
		shotCount = 12;
		shots = new Slot[shotCount];
		for(int i=0;i < shots.length;i++)
		{
			shots[i] = new Slot();
			
			// Every type gives each slot the same spawn info; only speed, range, fireDelay and
			// reloadTime differ. These are instance fields, so each pass of the loop simply
			// rewrites them.
			switch(type)
			{
			case 1:
				shots[i].setSpawnInfo(this);
				speed = 5;
				range = 5;
				fireDelay = 22;
				reloadTime = 3;
				break;
			case 2:
				shots[i].setSpawnInfo(this);
				speed = 2;
				range = 5;
				fireDelay = 26;
				reloadTime = 2;
				break;
			case 3:
				shots[i].setSpawnInfo(this);
				speed = 3;
				range = 4;
				fireDelay = 24;
				reloadTime = 3;
				break;
			default:
				shots[i].setSpawnInfo(this);
				speed = 2;
				range = 2;
				fireDelay = 26;
				reloadTime = 2;
				break;
			}
		}
	}
	public final int getTeam()
	{
		return owner.stamina;
	}
	public final void fire() {
		
		// Places the prop at the owner's hit-box origin and refreshes its facing sequence, then
		// uses the prop's own box origin as the launch point.
		int xp = owner.sprite.offsetX+owner.sprite.getBoxX();
		int yp = owner.sprite.offsetY+owner.sprite.getBoxY();
		animation.mirrorX = owner.sprite.mirrorX;
		setAngle(angle);
		animation.offsetX = xp;
		animation.offsetY = yp;
		xp = animation.offsetX+animation.getBoxX();
		yp = animation.offsetY + animation.getBoxY();
		switch(type)
		{
		case 0:
		case 1:
		case 2:
			// Types 0 to 2 launch only the first idle slot; if all twelve are moving, nothing
			// fires.
			for(int i=0;i < shots.length;i++)
			{
				if(shots[i].moving == false)
				{
					shots[i].launch((byte)0, xp, yp, (byte)32, angle);
					shots[i].sprite.resetFrame();
					break;
				}
			}
			break;
		case 3:
			//Three-way spread: one shot straight, two at +-30 degrees
			for(int i=0; i<shots.length; i += 3) {
				// Slots are taken in groups of three (0-2, 3-5, and so on), which depends on
				// shotCount 12 being a multiple of 3. A group is used only if all three slots are
				// idle, and the spread is centred on targetAngle rather than the snapped angle.
				if(shots[i].moving == false && shots[i+1].moving == false && shots[i+2].moving == false) {
					shots[i].launch((byte)0, xp, yp, (byte)32, addAngle(targetAngle, (short)-30));
					shots[i+1].launch((byte)0, xp, yp, (byte)32, targetAngle);
					shots[i+2].launch((byte)0, xp, yp, (byte)32, addAngle(targetAngle, (short)30));
					break;
				}
			}
			
			break;
		
		}
	}
	/**
	 * Adds f and wraps the sum once: 350+30=380 becomes 20, and 10-30=-20 becomes 340. A sum of
	 * exactly 360 stays 360, which setAngle treats like 0.
	 */
	private static short addAngle(short angle, short f) {
		if(angle + f > 360)
			return (short) (angle + f - 360);
		else if(angle + f < 0)
			return (short) (360 + (angle + f));
		return (short) (angle + f);
	}
	public final void aimAndShoot()
	{
		int xp = owner.sprite.offsetX+owner.sprite.getBoxX();
		int yp = owner.sprite.offsetY+owner.sprite.getBoxY();
		animation.mirrorX = owner.sprite.mirrorX;
		setAngle(angle);
		animation.offsetX = xp;
		animation.offsetY = yp;
		if(owner.moving == false)
		{
			Monster[] units = GameCanvas.units;
			
			Enemy[] enemies = GameCanvas.level.pickups;
			//Attack opposing units
			if(owner.isPlayerSide)
			{
				for(int i=0;i < units.length;i++)
				{
					// Player-side props skip the slot at GameConstants.playerIndex.
					if(i == GameConstants.playerIndex)
					continue;
					// Hits every in-range, non-player-side, uncaptured unit whose bounds overlap
					// the prop's box, so one call can damage several units.
					if(units[i].inRange && !units[i].isPlayerSide && !units[i].captured)
					if(GameConstants.overlaps(animation.offsetX+animation.getBoxX(), animation.offsetY + animation.getBoxY(), animation.getBoxWidth(), animation.getBoxHeight(), units[i].getBounds().x, units[i].getBounds().y, units[i].getBounds().width, units[i].getBounds().height))
					{
						// The victim is turned to face the opposite way from the attacker's mirror
						// flag before the hit lands.
						if(owner.sprite.mirrorX)
						units[i].sprite.mirrorX = false;
						else
						units[i].sprite.mirrorX = true;
						units[i].applyHit(-1, owner.attackPower);
						units[i].brain.forceRepath = true;
					}
				}
				//Attack enemies
				if(enemies != null)
				{
				for(int i=0;i < enemies.length;i++)
				{
					if(enemies[i] != null && enemies[i].inView)
					if(GameConstants.overlaps(animation.offsetX+animation.getBoxX(), animation.offsetY + animation.getBoxY(), animation.getBoxWidth(), animation.getBoxHeight(), enemies[i].getBounds().x, enemies[i].getBounds().y, enemies[i].getBounds().width, enemies[i].getBounds().height))
					enemies[i].hit();
				}
				}
				//Attack if there are bonus
				BonusController[] bonuses = GameCanvas.level.getHazards();
				for(int i=0;i < bonuses.length;i++)
				{
					if(bonuses[i] == null)
						continue;
					// Only visible bonuses in state 1 react, through tick(), when their panel
					// rectangle overlaps the prop's box.
					if(bonuses[i].visible && bonuses[i].state == 1)
					if(GameConstants.overlaps(animation.offsetX+animation.getBoxX(), animation.offsetY + animation.getBoxY(), animation.getBoxWidth(), animation.getBoxHeight(), bonuses[i].bonusPanel.offsetX+bonuses[i].bonusPanel.getX(), bonuses[i].bonusPanel.offsetY+bonuses[i].bonusPanel.getY(), bonuses[i].bonusPanel.getWidth(), bonuses[i].bonusPanel.getHeight()))
					{
					  bonuses[i].tick();
					}
				}
			}
			else
			{
				//Attacks the current focused unit only
				if(GameConstants.overlaps(animation.offsetX+animation.getBoxX(), animation.offsetY + animation.getBoxY(), animation.getBoxWidth(), animation.getBoxHeight(), units[GameConstants.playerIndex].getBounds().x, units[GameConstants.playerIndex].getBounds().y, units[GameConstants.playerIndex].getBounds().width * 2, units[GameConstants.playerIndex].getBounds().height * 2) && units[GameConstants.playerIndex].state == 0)
				{
					// Reached when the player is in state 0 and overlaps the prop. The player's
					// box is tested at double width and height from the same corner, so it grows
					// right and down. The hit also sets the owner's forceClear flag.
					if(owner.sprite.mirrorX)
					units[GameConstants.playerIndex].sprite.mirrorX = false;
					else
					units[GameConstants.playerIndex].sprite.mirrorX = true;
					units[GameConstants.playerIndex].applyHit(-1, owner.attackPower);
					owner.brain.forceClear = true;
				}
				//Attack enemies
				if(enemies != null)
				for(int i=0;i < enemies.length;i++)
				{
					if(enemies[i] != null && enemies[i].inView)
					if(GameConstants.overlaps(animation.offsetX+animation.getBoxX(), animation.offsetY + animation.getBoxY(), animation.getBoxWidth(), animation.getBoxHeight(), enemies[i].getBounds().x, enemies[i].getBounds().y, enemies[i].getBounds().width, enemies[i].getBounds().height))
					{
						enemies[i].hit();
					}
				}
			}
		}
	}
	public final void update()
	{
		// While the owner shows sequence 7, the prop animation plays once and holds its last
		// frame; in every other sequence it loops.
		switch(owner.sprite.sequenceIndex)
		{
		case 7:
		{
			if(!animation.isLastFrame())
			animation.advanceLooping();
		}break;
		default:
		animation.advanceLooping();
		break;
		}
		for(int i=0;i < shots.length;i++)
		{
			if(shots[i].moving)
			shots[i].update();
		}
	}
	/**
	 * Maps the owner's sequence to an aim sequence: owner sequence 24 forces 7, sequences 9 to 22
	 * store angle and pick by direction, and any other gives 8. Mirrored directions share a
	 * sequence (30 and 330 both give 5). An angle that is not a non-negative multiple of 30
	 * matches no case and leaves the current sequence unchanged.
	 */
	private void setAngle(short angle)
	{
		switch(owner.sprite.sequenceIndex)
		{
		case 24:
		{
			animation.setSequence(7);
		}
		break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		{
			this.angle = angle;
			switch(this.angle)
			{
			case 0:
			case 360:
			{
				animation.setSequence(6);
				break;
			}
			case 180:
			{
				animation.setSequence(0);
				break;
			}
			case 90:
			case 270:
			{
				animation.setSequence(3);
				break;
			}
			case 30:
			case 330:
			{
				animation.setSequence(5);
				break;
			}
			case 60:
			case 300:
			{
				animation.setSequence(4);
				break;
			}
			case 120:
			case 240:
			{
				animation.setSequence(2);
				break;
			}
			case 150:
			case 210:
			{
				animation.setSequence(1);
				break;
			}
			
			}
		}
		break;
		
		default:
			animation.setSequence(8);//Aim None
			break;
		}
	}
	public final void draw()
	{
		Graphics g = GameCanvas.screenGraphics;
		Player2 l = GameCanvas.level;
		int xp = owner.sprite.offsetX+owner.sprite.getBoxX();
		int yp = owner.sprite.offsetY+owner.sprite.getBoxY();
		animation.mirrorX = owner.sprite.mirrorX;
		setAngle(angle);
		animation.offsetX = xp;
		animation.offsetY = yp;
		animation.draw(g, l.cameraX, l.cameraY);
		drawShots();
		//Draw Hit box
		if(GameConstants.showGrid)
		{
			Monster[] units = GameCanvas.units;
			
			// Debug outline: the prop box in red, then the bounds of units[1] in blue (255 is
			// 0x0000FF).
			g.setColor(0xff0000);
			g.drawRect(animation.offsetX + animation.getBoxX() - l.cameraX, animation.offsetY + animation.getBoxY() - l.cameraY, animation.getBoxWidth(), animation.getBoxHeight());
			g.setColor(255);
			g.drawRect(units[1].getBounds().x - l.cameraX, units[1].getBounds().y - l.cameraY, units[1].getBounds().width, units[1].getBounds().height);
		}
		
	}
    private void drawShots() {
        Graphics g = GameCanvas.screenGraphics;
        Player2 l = GameCanvas.level;
        SnowEffect.resetClip();
        // Slots are drawn from last to first. A stopped slot that collided plays impact sequence 0
        // one frame per draw; on its last frame it clears collided and rewinds, so the burst shows
        // only once.
        for(int i=shots.length-1;i >= 0;i--) {
            if(shots[i].moving)
            shots[i].render(g, l.cameraX, l.cameraY);
            else //Explode
            {
                if(shots[i].collided)
                {
                    shots[i].impactSprite.setSequence(0);
                    shots[i].impactSprite.draw(g, l.cameraX, l.cameraY);
                    if(!shots[i].impactSprite.isLastFrame())
                    shots[i].impactSprite.advanceLooping();
                    else
                    {
                        shots[i].collided =false;
                        shots[i].impactSprite.resetFrame();
                    }
                }
            }
        }
    }	
	public final void aimAtTarget()
	{
		Monster[] units = GameCanvas.units;
		Enemy[] enemies;
		// Distances are squared, so starting at 99999 ignores targets more than about 316 pixels
		// away, unless the player case below sets the minimum first.
		int smallestDistance = 99999;
		int currentDistance = 99999;
		int targetIndex = -1;
		int targetID = 0;
		int bonusCheck = 0;
		// With no target the prop keeps pointing ahead: 90 when not mirrored, 270 when mirrored.
		if(!animation.mirrorX)
		{
			angle = 90;
			targetAngle = 90;
		}
		else
		{
			angle = 270;
			targetAngle = 270;
		}
		BonusController[] bonuses = null;
		if(owner.isPlayerSide)
		{
			//1. Target enemy units
			for(int i=0;i < units.length;i++)
			{
				if(units[i].isPlayerSide == false && units[i].captured == false)
				{
					if(units[i].inRange)
					{
						currentDistance = getDistance(units[i].sprite.offsetX, owner.sprite.offsetX, units[i].sprite.offsetY, owner.sprite.offsetY);
						
						if(smallestDistance > currentDistance)
						{
							smallestDistance = currentDistance;
							targetIndex = i;
							targetID = 1;
						}
					}
				}
			}
			enemies = GameCanvas.level.pickups;
			//2. Target enemies
			if(targetID == 0)
			{
				// Enemies and bonuses are searched only when no unit was found, and they share one
				// running minimum. A bonus therefore wins only if it is nearer than the nearest
				// enemy, and bonusCheck then marks targetIndex as a bonus index.
				if(enemies !=null)
				{
					for(int i=0;i < enemies.length;i++)
					{
						if(enemies[i] != null && enemies[i].inView)
						{
							currentDistance = getDistance(enemies[i].sprite.offsetX, owner.sprite.offsetX, enemies[i].sprite.offsetY, owner.sprite.offsetY);
							
							if(smallestDistance > currentDistance)
							{
								smallestDistance = currentDistance;
								targetIndex = i;
								targetID = 0;
							}
							
						}
					}
				}
				//3. Target bonuses
				if((bonuses = GameCanvas.level.getHazards()) != null)
				{
					for(int i=0;i < bonuses.length;i++)
					{
						if(bonuses[i] != null && bonuses[i].state == 1 && bonuses[i].visible)
						{
							currentDistance = getDistance(bonuses[i].bonusPanel.offsetX, owner.sprite.offsetX, bonuses[i].bonusPanel.offsetY, owner.sprite.offsetY);
							if(smallestDistance > currentDistance)
							{
								smallestDistance = currentDistance;
								targetIndex = i;
								bonusCheck = 1;
							}
						}
					}
				}
			}
			if(targetIndex != -1)
			{
				// Units are aimed at their vertical middle (offsetY minus half of hitHeight),
				// enemies at offsetY minus 6, and bonuses at their panel offset.
				if(bonusCheck == 0)
				{
					if(targetID != 0)
					{
						turnToward(units[targetIndex].sprite.offsetX, units[targetIndex].sprite.offsetY - units[targetIndex].hitHeight / 2, owner.sprite.offsetX, owner.sprite.offsetY - owner.hitHeight / 2);
					}
					else
					turnToward(enemies[targetIndex].sprite.offsetX, enemies[targetIndex].sprite.offsetY - 6, owner.sprite.offsetX, owner.sprite.offsetY - owner.hitHeight / 2);
				}
				else
				{
					turnToward(bonuses[targetIndex].bonusPanel.offsetX, bonuses[targetIndex].bonusPanel.offsetY, owner.sprite.offsetX, owner.sprite.offsetY - owner.hitHeight / 2);
				}
				return;
			}
			
		}
		else
		{
			Monster player = GameCanvas.player;
			//1. Target the player
			if(player.inRange)
			{
				// The player, when in range, becomes the first candidate whatever its distance. A
				// nearer in-view enemy that is not inActive then replaces it and resets targetID
				// to 0.
				smallestDistance = getDistance(player.sprite.offsetX, owner.sprite.offsetX, player.sprite.offsetY, owner.sprite.offsetY);
				targetID = 1;
				targetIndex = GameConstants.playerIndex;
			}
			//2. Target enemies
			enemies = GameCanvas.level.pickups;
			if(enemies != null)
			{
				for(int i=0;i < enemies.length;i++)
				{
					if(enemies[i] != null && enemies[i].inView && !enemies[i].inActive)
					{
						currentDistance = getDistance(enemies[i].sprite.offsetX, owner.sprite.offsetX, enemies[i].sprite.offsetY, owner.sprite.offsetY);
						
						if(smallestDistance > currentDistance)
						{
							smallestDistance = currentDistance;
							targetIndex = i;
							targetID = 0;
						}
						
					}
				}
			}
			if(targetIndex != -1)
			{
				if(targetID != 0)
				{
					turnToward(player.sprite.offsetX, player.sprite.offsetY - player.hitHeight / 2, owner.sprite.offsetX, owner.sprite.offsetY - owner.hitHeight / 2);
				}
				else
				turnToward(enemies[targetIndex].sprite.offsetX, enemies[targetIndex].sprite.offsetY - 6, owner.sprite.offsetX, owner.sprite.offsetY - owner.hitHeight / 2);
			}
		}
	}
	/**
	 * Returns the squared Euclidean distance with the arguments ordered x1, x2, y1, y2; for
	 * example (3, 0, 4, 0) gives 25. No square root is taken, and the ordering of results is
	 * unchanged.
	 */
	private static int getDistance(int x1, int x2, int y1, int y2)
	{
		int distance = ((((x1)-(x2)) * ((x1)-(x2))) + ((((y1)-(y2)) * ((y1)-(y2)))));
		return distance;
	}
	private void turnToward(int objX, int objY, int mtX, int mtY)
	{
		// When the target is less than 15 pixels above or below, aim purely sideways: 270 to the
		// left, 90 otherwise.
		if(Math.abs(objY - mtY) < 15)
		{
			if(objX - mtX < 0)
			targetAngle = 270;
			else
			targetAngle = 90;
		}
		else
		{
			int from = 0;
			int to = 360;
			
			// The signs of dx and dy pick a 90-degree window (dx>0 and dy>0 gives 0-90; dx>0 and
			// dy<0 gives 90-180; and so on). If dx is 0, no window matches and the whole 0-360
			// range is scanned.
			if(objX - mtX > 0 && objY - mtY > 0)
			{
				from = 0;
				to = 90;
			}
			else if (objX - mtX > 0 && objY - mtY < 0)
			{
				from = 90;
				to = 180;
			}
			else if (objX - mtX < 0 && objY - mtY < 0)
			{
				from = 180;
				to = 270;
			}
			else if (objX - mtX < 0 && objY - mtY > 0)
			{
				from = 270;
				to = 360;
			}
			//Widen the quadrant by 20 degrees on each side
				from -= 20;
				to += 20;
			//Get the tangent of the observer.
			int _tangent = ((objX - mtX) * 10000 / (objY - mtY));
			//Pick the angle whose tangent is closest to the observer's
			long smallestDifference = 1999999999;
			long differ = 0;
			short a = 0;
			for(a=(short) from;a < to;a += 10)
			{
				if(a != 90 && a != 270)
				{
					differ = Math.abs(GameConstants.tan(a) - _tangent);
					if(differ < smallestDifference)
					{
						smallestDifference = differ;
						targetAngle = a;
					}
				}
			}
		}
			//Snap to the nearest 30 degrees
			angle = (short) ((targetAngle / 30) * 30);
			// angle is targetAngle rounded to the nearest multiple of 30. 50 truncates to 30, and
			// since 50 % 30 = 20 > 15 it becomes 60; -20 gives 0 and then -30; 370 gives 360.
			if(Math.abs((short) targetAngle % 30) > 15)
			{
				angle += (targetAngle > 0?30:-30);
			}
	}
	public final void releaseAll()
	{
		// Clears this ship's slots and prop player, and also the static impactFrames shared by all
		// Ship instances. update, fire and draw need reset to rebuild the slots and player before
		// they run again.
		shots = null;
		animation = null;
		Ship.impactFrames = null;
	}
}
