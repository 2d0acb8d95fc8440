/*
 * Holds one movie's title, year, director and genre, plus a list of follow-up movies given when it
 * is built.
 */
package org.ow2.opensuit.samples.movies_db.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie and its sequels.
 */
public class Movie {

	private String title;
	private int year;
	private String director;
	private String genre;
	private List<Movie> sequels = new ArrayList<Movie>();

	public Movie(String title, int year, String director, String genre, Movie... sequels) {
		this.title = title;
		this.year = year;
		this.director = director;
		this.genre = genre;
		// The varargs array is copied into the movie's own list; with no sequels passed, the list
		// starts empty.
		for (Movie sequel : sequels) {
			this.sequels.add(sequel);
		}
	}

	public String getTitle() {
		return title;
	}

	public int getYear() {
		return year;
	}

	public String getDirector() {
		return director;
	}

	public String getGenre() {
		return genre;
	}

	public List<Movie> getSequels() {
		return sequels;
	}
}
