/*
 * Carries per-survey figures: a name and title, eight int counters in numCmpl and numBrk groups
 * with Audio, Photo and Video variants, and a list of assigned user names. Every counter starts at
 * 0 and the title at null until its setter is called.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Survey implements Serializable
{
	private static final  long serialVersionUID = -956069736578119778L;
	private int numBrk;
	private int numBrkAudio;
	private int numBrkPhoto;
	private int numBrkVideo;
	private int numCmpl;
	private int numCmplAudio;
	private int numCmplPhoto;
	private int numCmplVideo;

	private String title;
	private String name;
	private List<String> assignedUser;

	public Survey(final String name)
	{
		this.name = name;
		// The list starts empty so that addAssignedUser works right after construction.
		assignedUser = new LinkedList<>();
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}

	/**
	 * Returns the stored list itself, so adding or removing through the result changes this
	 * survey's assignments.
	 */
	public List<String> getAssignedUser()
	{
		return assignedUser;
	}

	public void setAssignedUser(final List<String> assignedUser)
	{
		this.assignedUser = assignedUser;
	}

	/**
	 * Appends to whatever list is held at the time, including one passed to setAssignedUser; that
	 * list must be non-null and modifiable, and duplicate names are kept.
	 */
	public void addAssignedUser(final String s)
	{
		this.assignedUser.add(s);
	}

	public int getNumCmpl()
	{
		return numCmpl;
	}

	public void setNumCmpl(final int numCmpl)
	{
		this.numCmpl = numCmpl;
	}

	public int getNumBrk()
	{
		return numBrk;
	}

	public void setNumBrk(final int numBrk)
	{
		this.numBrk = numBrk;
	}

	public int getNumCmplAudio()
	{
		return numCmplAudio;
	}

	public void setNumCmplAudio(final int numCmplAudio)
	{
		this.numCmplAudio = numCmplAudio;
	}

	public int getNumCmplVideo()
	{
		return numCmplVideo;
	}

	public void setNumCmplVideo(final int numCmplVideo)
	{
		this.numCmplVideo = numCmplVideo;
	}

	public int getNumCmplPhoto()
	{
		return numCmplPhoto;
	}

	public void setNumCmplPhoto(final int numCmplPhoto)
	{
		this.numCmplPhoto = numCmplPhoto;
	}

	public int getNumBrkAudio()
	{
		return numBrkAudio;
	}

	public void setNumBrkAudio(final int numBrkAudio)
	{
		this.numBrkAudio = numBrkAudio;
	}

	public int getNumBrkVideo()
	{
		return numBrkVideo;
	}

	public void setNumBrkVideo(final int numBrkVideo)
	{
		this.numBrkVideo = numBrkVideo;
	}

	public int getNumBrkPhoto()
	{
		return numBrkPhoto;
	}

	public void setNumBrkPhoto(final int numBrkPhoto)
	{
		this.numBrkPhoto = numBrkPhoto;
	}

}
