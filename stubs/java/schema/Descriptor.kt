// Stand-in: a named field descriptor of an IPC message schema.
package schema

class Descriptor(val name: String)
