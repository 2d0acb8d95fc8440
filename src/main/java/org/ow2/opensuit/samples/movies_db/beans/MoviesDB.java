/*
 * Serves a fixed in-memory set of movies to pages: the top-level movies, counts per genre and a
 * sorted list of directors, all derived from the one list built at construction.
 */
package org.ow2.opensuit.samples.movies_db.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The movies database: a few movies with their sequels.
 */
public class MoviesDB {

	/**
	 * Arrays.asList gives a fixed-size list, so adding or removing through getMovies throws.
	 */
	private List<Movie> movies = Arrays.asList(
			new Movie("Alien", 1979, "Ridley Scott", "Science fiction",
					new Movie("Aliens", 1986, "James Cameron", "Science fiction"),
					new Movie("Alien 3", 1992, "David Fincher", "Science fiction")),
			new Movie("The Godfather", 1972, "Francis Ford Coppola", "Drama",
					new Movie("The Godfather Part II", 1974, "Francis Ford Coppola", "Drama")),
			new Movie("Back to the Future", 1985, "Robert Zemeckis", "Comedy",
					new Movie("Back to the Future Part II", 1989, "Robert Zemeckis", "Comedy")),
			new Movie("Jaws", 1975, "Steven Spielberg", "Thriller",
					new Movie("Jaws 2", 1978, "Jeannot Szwarc", "Thriller")),
			new Movie("Amélie", 2001, "Jean-Pierre Jeunet", "Comedy"));

	/** The time the data was loaded. */
	private long time = System.currentTimeMillis();

	/**
	 * The movies that are not sequels.
	 */
	public List<Movie> getMovies() {
		return movies;
	}

	/**
	 * All movies, sequels included.
	 */
	private List<Movie> getAllMovies() {
		// Flattens only one level, putting each top-level movie before its sequels; sequels of
		// sequels would be left out.
		List<Movie> all = new ArrayList<Movie>();
		for (Movie movie : movies) {
			all.add(movie);
			all.addAll(movie.getSequels());
		}
		return all;
	}

	public Map<String, Integer> getMoviesPerGenre() {
		Map<String, Integer> perGenre = new TreeMap<String, Integer>();
		for (Movie movie : getAllMovies()) {
			Integer count = perGenre.get(movie.getGenre());
			// With the data above this gives Comedy 3, Drama 2, Science fiction 3 and Thriller 2,
			// kept in alphabetical order by the TreeMap.
			perGenre.put(movie.getGenre(), count == null ? 1 : count + 1);
		}
		return perGenre;
	}

	/**
	 * The directors' names, sorted.
	 */
	public List<String> getDirectors() {
		// The TreeSet drops repeated names and sorts the rest, so the ten movies give eight
		// directors.
		TreeSet<String> directors = new TreeSet<String>();
		for (Movie movie : getAllMovies()) {
			directors.add(movie.getDirector());
		}
		return new ArrayList<String>(directors);
	}

	public long getTime() {
		return time;
	}
}
