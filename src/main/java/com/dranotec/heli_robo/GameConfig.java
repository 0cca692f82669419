/*
 * Supplies the game's engine configuration. initialize fills in the user path (desktop only), the
 * default scale, the build number and the release stage. loadObject turns a data entry path into a
 * game object: it reads the entry's type tag, builds a child-free prototype from the type's asset,
 * and hands both to the loader of the class that matches the tag. isValid accepts any non-null
 * object.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DataReader;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.EngineConfig;
import com.dranotec.engine.FileLocation;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Platform;
import com.dranotec.engine.ReleaseStage;
import com.dranotec.heli_robo.enemy.PropGrabber;
import com.dranotec.heli_robo.enemy.boss.Boss;
import com.dranotec.heli_robo.objects.Barrier;
import com.dranotec.heli_robo.objects.Bolt;

public final class GameConfig extends EngineConfig
{
	@Override
	public boolean initialize()
	{
		// Only on desktop is userPath taken from the "u_path" property of the first object in the
		// dat/u_config asset; on other platforms it keeps its inherited value.
		if (Engine.platform == Platform.DESKTOP)
			userPath = ((String) ((GameObject) Asset.get("dat/u_config").get(0)).getProperty("u_path"));
		
		defaultScale = 0.35f;
		
		// The build number is parsed from the first entry of resources/build.txt. If reading or
		// parsing fails, it falls back to build.txt at the internal root. If that also fails, the
		// number becomes -1 and the failure is logged.
		try
		{
			buildNumber = Integer.parseInt((String) (Asset.read("resources/build.txt", FileLocation.INTERNAL).get(0)));
		}
		catch(Exception e)
		{
			try
			{
				buildNumber = Integer.parseInt((String) (Asset.read("build.txt", FileLocation.INTERNAL).get(0)));
			}
			catch(Exception f)
			{
				buildNumber = -1;
				Logger.log("Unable to determine build number.");
			}
		}
		
		releaseStage = ReleaseStage.PRE_ALPHA;
		
		return true;
	}
	
	@Override
	public Asset getDefaultAsset()
	{
		return null;
	}
	
	/**
	 * Builds the object for one data entry. The entry's type tag picks the loader, and an optional
	 * prototype taken from the entry's type asset is passed along with the path. Tags are compared
	 * exactly, angle brackets included, and a tag that matches no branch yields null.
	 */
	private static GameObject createEntity(String entryPath)
	{
		DataReader dataReader = new DataReader(entryPath);

		String entryType = dataReader.getType();

		//build temp entity to use as a type prototype reference
		//default value, for when there is no type.
		GameObject prototype = null;

		// When the entry has no type path, prototype stays null and each loader below receives
		// null as its prototype.
		String prototypePath = com.dranotec.engine.FileUtil.getTypePath(entryPath);

		if(prototypePath != null)
		{
			// The type asset's first object is copied, and onLoaded runs on the copy before its
			// children are detached.
			prototype = ((GameObject)((GameObject) Asset.get(prototypePath).get(0)).copy());

			prototype.onLoaded();

			// Both drawable children and child objects are detached, so the prototype reaches the
			// loader without children.
			if(prototype instanceof DrawableObject)
			{
				for(DrawableObject drawableChild : ((DrawableObject)prototype).getChildren())
				{
					drawableChild.removeFromParent();
				}
			}

			for(Object child : prototype.getChildObjects())
			{
				((GameObject)child).removeFromParent();
			}
		}

		//create actual entity
		if(entryType.equals("<PushBot>"))
		{
			return com.dranotec.heli_robo.enemy.PushBot.deserialize(entryPath, (com.dranotec.heli_robo.enemy.PushBot)prototype);
		}
		else if(entryType.equals("<MissileBot>"))
		{
			return com.dranotec.heli_robo.enemy.MissileBot.deserialize(entryPath, (com.dranotec.heli_robo.enemy.MissileBot)prototype);
		}
		else if(entryType.equals("<LaserBot>"))
		{
			return com.dranotec.heli_robo.enemy.LaserBot.deserialize(entryPath, (com.dranotec.heli_robo.enemy.LaserBot) prototype);
		}
		else if(entryType.equals("<Plugulon>"))
		{
			// The tag <Plugulon> is loaded as PropGrabber.
			return PropGrabber.deserialize(entryPath, (PropGrabber) prototype);
		}
		else if(entryType.equals("<MiniSentry>"))
		{
			return com.dranotec.heli_robo.enemy.MiniSentry.deserialize(entryPath, (com.dranotec.heli_robo.enemy.MiniSentry) prototype);
		}
		else if(entryType.equals("<MegaSentry>"))
		{
			return com.dranotec.heli_robo.enemy.MegaSentry.deserialize(entryPath, (com.dranotec.heli_robo.enemy.MegaSentry) prototype);
		}
		else if(entryType.equals("<ZapBot>"))
		{
			return com.dranotec.heli_robo.enemy.ZapBot.deserialize(entryPath, (com.dranotec.heli_robo.enemy.ZapBot) prototype);
		}
		else if(entryType.equals("<Critter1>"))
		{
			return com.dranotec.heli_robo.enemy.Critter1.deserialize(entryPath, (com.dranotec.heli_robo.enemy.Critter1) prototype);
		}
		else if(entryType.equals("<SpiderBot>"))
		{
			return com.dranotec.heli_robo.enemy.SpiderBot.deserialize(entryPath, (com.dranotec.heli_robo.enemy.SpiderBot) prototype);
		}
		else if(entryType.equals("<SpiderGunner>"))
		{
			return com.dranotec.heli_robo.enemy.SpiderGunner.deserialize(entryPath, (com.dranotec.heli_robo.enemy.SpiderGunner) prototype);
		}
		else if(entryType.equals("<Electrap>"))
		{
			return com.dranotec.heli_robo.objects.ElectrifiedTrap.deserialize(entryPath, (com.dranotec.heli_robo.objects.ElectrifiedTrap) prototype);
		}
		else if(entryType.equals("<ElecRope>"))
		{
			return com.dranotec.heli_robo.objects.ElecRope.deserialize(entryPath, (com.dranotec.heli_robo.objects.ElecRope) prototype);
		}
		else if(entryType.equals("<ElecRopeHorizontal>"))
		{
			return com.dranotec.heli_robo.objects.ElecRopeHorizontal.deserialize(entryPath, (com.dranotec.heli_robo.objects.ElecRopeHorizontal) prototype);
		}
		else if(entryType.equals("<Grinder>"))
		{
			return com.dranotec.heli_robo.objects.Grinder.deserialize(entryPath, (com.dranotec.heli_robo.objects.Grinder)prototype);
		}
		else if(entryType.equals("<LaserCannon>"))
		{
			return com.dranotec.heli_robo.objects.LaserCannon.readCannon(entryPath, (com.dranotec.heli_robo.objects.LaserCannon)prototype);
		}
		else if(entryType.equals("<ProjectileCannon>"))
		{
			return com.dranotec.heli_robo.objects.ProjectileCannon.load(entryPath, (com.dranotec.heli_robo.objects.ProjectileCannon)prototype);
		}
		else if(entryType.equals("<MagnetMine>"))
		{
			return com.dranotec.heli_robo.enemy.MagnetMine.deserialize(entryPath, (com.dranotec.heli_robo.enemy.MagnetMine)prototype);
		}
		else if(entryType.equals("<Bumper>"))
		{
			return com.dranotec.heli_robo.objects.Bumper.deserialize(entryPath, (com.dranotec.heli_robo.objects.Bumper)prototype);
		}
		else if(entryType.equals("<Gate>"))
		{
			return com.dranotec.heli_robo.objects.Gate.deserialize(entryPath, (com.dranotec.heli_robo.objects.Gate)prototype);
		}
		else if(entryType.equals("<ControlModule>"))
		{
			return com.dranotec.heli_robo.objects.ControlModule.load(entryPath, (com.dranotec.heli_robo.objects.ControlModule)prototype);
		}
		else if(entryType.equals("<Switch>"))
		{
			return com.dranotec.heli_robo.objects.FloorSwitch.parseInto(entryPath, (com.dranotec.heli_robo.objects.FloorSwitch)prototype);
		}
		else if(entryType.equals("<Sign>"))
		{
			return com.dranotec.heli_robo.objects.ChannelToggle.deserialize(entryPath, (com.dranotec.heli_robo.objects.ChannelToggle)prototype);
		}

		else if(entryType.equals("<Claw>"))
		{
			return com.dranotec.heli_robo.objects.Claw.deserialize(entryPath, (com.dranotec.heli_robo.objects.Claw)prototype);
		}
		else if(entryType.equals("<PullSwitch>"))
		{
			return com.dranotec.heli_robo.objects.PullSwitch.load(entryPath, (com.dranotec.heli_robo.objects.PullSwitch) prototype);
		}
		else if(entryType.equals("<LaserSwitch>"))
		{
			return com.dranotec.heli_robo.objects.LaserSwitch.readSwitch(entryPath, (com.dranotec.heli_robo.objects.LaserSwitch)prototype);
		}
		else if(entryType.equals("<Spawner>"))
		{
			return com.dranotec.heli_robo.objects.Spawner.load(entryPath, (com.dranotec.heli_robo.objects.Spawner)prototype);
		}
		else if(entryType.equals("<SavePoint>"))
		{
			return com.dranotec.heli_robo.objects.SavePoint.load(entryPath, (com.dranotec.heli_robo.objects.SavePoint)prototype);
		}
		else if(entryType.equals("<Goal>"))
		{
			return com.dranotec.heli_robo.objects.Goal.deserialize(entryPath, (com.dranotec.heli_robo.objects.Goal)prototype);
		}
		else if(entryType.equals("<Floppy>"))
		{
			return com.dranotec.heli_robo.objects.Floppy.deserialize(entryPath, (com.dranotec.heli_robo.objects.Floppy)prototype);
		}
		else if(entryType.equals("<Box>"))
		{
			return com.dranotec.heli_robo.objects.Box.deserialize(entryPath, (com.dranotec.heli_robo.objects.Box)prototype);
		}
		else if(entryType.equals("<Key>"))
		{
			return com.dranotec.heli_robo.objects.Key.readKey(entryPath, (com.dranotec.heli_robo.objects.Key) prototype);
		}
		else if(entryType.equals("<Magnet>"))
		{
			return com.dranotec.heli_robo.objects.Magnet.deserialize(entryPath, (com.dranotec.heli_robo.objects.Magnet)prototype);
		}
		else if(entryType.equals("<Reflector>"))
		{
			return com.dranotec.heli_robo.objects.Reflector.load(entryPath, (com.dranotec.heli_robo.objects.Reflector)prototype);
		}
		else if(entryType.equals("<Barrier>"))
		{
			return Barrier.parseInto(entryPath, (Barrier)prototype);
		}
		else if(entryType.equals("<Conveyor>"))
		{
			return com.dranotec.heli_robo.objects.Conveyor.load(entryPath, (com.dranotec.heli_robo.objects.Conveyor)prototype);
		}
		else if(entryType.equals("<Nut>"))
		{
			return com.dranotec.heli_robo.objects.Nut.deserialize(entryPath, (com.dranotec.heli_robo.objects.Nut)prototype);
		}
		else if(entryType.equals("<Bolt>"))
		{
			return Bolt.deserialize(entryPath, (Bolt)prototype);
		}
		else if(entryType.equals("<Lantern>"))
		{
			return com.dranotec.heli_robo.objects.Lantern.readLantern(entryPath, (com.dranotec.heli_robo.objects.Lantern)prototype);
		}
		else if(entryType.equals("<Crusher>"))
		{
			return com.dranotec.heli_robo.enemy.Crusher.parse(entryPath, (com.dranotec.heli_robo.enemy.Crusher) prototype);
		}
		else if(entryType.equals("<PlugSwitch>"))
		{
			return com.dranotec.heli_robo.objects.PlugSwitch.deserialize(entryPath, (com.dranotec.heli_robo.objects.PlugSwitch) prototype);
		}
		else if(entryType.equals("<BoostUpgrade>"))
		{
			return com.dranotec.heli_robo.objects.BoostUpgrade.deserialize(entryPath, (com.dranotec.heli_robo.objects.BoostUpgrade) prototype);
		}
		else if(entryType.equals("<Player>"))
		{
			return Mocopter.deserialize(entryPath, (Mocopter) prototype);
		}
		else if(entryType.equals("<Boss1>"))
		{
			return Boss.deserialize(entryPath, (Boss) prototype);
		}
		else if(entryType.equals("<WorldMapDescriptor>"))
		{
			return WorldMapDescriptor.parseInto(entryPath, (WorldMapDescriptor)prototype);
		}
		else if(entryType.equals("<SectorDescriptor>"))
		{
			return SectorDescriptor.parseSector(entryPath, (SectorDescriptor) prototype);
		}
		else if(entryType.equals("<LevelDescriptor>"))
		{
			return LevelDescriptor.parse(entryPath, (LevelDescriptor)prototype);
		}
		else if(entryType.equals("<SaveDataLevelStatus>"))
		{
			return LevelSaveStatus.parseSaveData(entryPath, (LevelSaveStatus)prototype);
		}
		//unknown type, return nothing.
		else
		{
			// An unrecognized tag returns null, which isValid rejects.
			return null;
		}
	}
	
	@Override
	public Object loadObject(String entryPath)
	{
		// Every object load is delegated to createEntity, so a new type needs only a new branch
		// there.
		return createEntity(entryPath);
	}
	
	@Override
	public boolean isValid(GameObject o)
	{
		// Validity is only a null check; any non-null object passes.
		if (o == null)
			return false;
		else
			return true;
	}
}
