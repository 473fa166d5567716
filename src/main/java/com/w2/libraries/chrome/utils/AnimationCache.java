/*
 * Loads animation JSON from the app assets into CommandSetSequence objects and keeps them in one
 * process-wide map keyed by asset path, so later requests for the same path reuse the parsed
 * sequence. getInstance creates the single instance on first call.
 * getAnimationFromCacheOrLoadFromFile runs cacheAnimation, which parses only when the path is
 * missing, and then reads the map. Entries stay until they are removed by path or the cache is
 * cleared.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;

import com.w2.api.engine.operators.CommandSetSequence;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class will cache loaded animations so that we don't have to reload unless requested.
 *
 */
public class AnimationCache
{
	/**
	 * getInstance reads this outside the lock. The second null check inside the synchronized block
	 * means two callers that both pass the first check still create only one instance.
	 */
	private static volatile AnimationCache	instance				= null;

	private HashMap<String, CommandSetSequence>	savedAnimations = new HashMap<String, CommandSetSequence>();

	public static AnimationCache getInstance()
	{
		if (instance == null)
		{
			synchronized (AnimationCache.class)
			{
				if (instance == null)
				{
					instance = new AnimationCache();
				}
			}
		}
		return instance;
	}
	
	/**
	 * cacheAnimation fills the map first, so this lookup finds the parsed sequence. A failed load
	 * throws instead of returning null.
	 */
	public CommandSetSequence getAnimationFromCacheOrLoadFromFile(Context context, String path)
	{
		cacheAnimation(context, path);
		return savedAnimations.get(path);
	}

	public void cacheAnimation(Context context, String path)
	{
		// A path that is already cached is never read again, so changes to the file show only
		// after removeAnimationWithPath or clearCache.
		if (savedAnimations.get(path) == null)
		{
			try
			{
				CommandSetSequence result = new CommandSetSequence();

				String jsonAnimationString = WWUtil.loadJsonStringFromAssets(context, path);
				result.fromJson(new JSONObject(jsonAnimationString));

				savedAnimations.put(path, result);
			}
			catch (IOException e)
			{
				// IO and JSON failures are rethrown unchecked. Nothing is stored for that path, so
				// the next call tries to load it again.
				throw new RuntimeException(e);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public void removeAnimationWithPath(String path)
	{
		savedAnimations.remove(path);
	}

	public void clearCache()
	{
		savedAnimations.clear();
	}
}
