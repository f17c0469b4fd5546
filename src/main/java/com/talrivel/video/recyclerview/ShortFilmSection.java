/*
 * A concrete short-film section whose two constructors pass straight through to
 * BaseShortFilmSection.
 */
package com.talrivel.video.recyclerview;

import com.talrivel.video.project.WorkSpace;

import java.util.List;

public class ShortFilmSection extends BaseShortFilmSection
{
	public ShortFilmSection()
	{
		super();
	}

	public ShortFilmSection(List<WorkSpace> vids)
	{
		super(vids);
	}
}
