// Stand-in for the maker's private messaging library: the marker of a class that produces export files.
package fr.aquasys.rabbitmq.api

trait Producer
